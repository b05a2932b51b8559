/*
 * Stand-in for the TV box vendor's AIDL interface (com.selnolia.share.aidl), which ships with the
 * device and no registry serves. Only the members the project calls; the device binds and hands
 * in the implementation.
 */
package com.selnolia.share.aidl;

import android.os.IInterface;
import android.os.RemoteException;

public interface ISelnoliaShareService extends IInterface {
    int getScreenRotation() throws RemoteException;
    void setScreenRotation(int rotation) throws RemoteException;
    int getScreenScale() throws RemoteException;
    void setScreenScale(int scale) throws RemoteException;
    String[] getResolutionList() throws RemoteException;
    int getResolution() throws RemoteException;
    boolean setResolution(int index) throws RemoteException;
    String getResolutionFlag() throws RemoteException;
    boolean setResolutionByFlag(String flag) throws RemoteException;
}
