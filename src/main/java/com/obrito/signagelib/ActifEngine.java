/*
 * Declares an empty class with no fields or methods.
 */
package com.obrito.signagelib;

public class ActifEngine {
}
