/*
 * Runnable that does one texture job on the renderer, chosen by the event code passed in at
 * construction.
 */
package com.obrito.signagelib;

public class GenerateTexture implements Runnable{
	
	  protected GLSignageBase mRenderer=null;
	  protected int mode=0;

		public GenerateTexture(GLSignageBase instance,int event) {
			mode=event;
			mRenderer= instance;
			
		}
	
		 public void run() {
			 
			 // Codes 15, 26 and 27 hold _mutex around their work; 20, 126 and 25 do not; any other
			 // code does nothing.
			 switch (mode) {
			 case 15:
				 mRenderer._mutex.lock();
				 mRenderer.init_texture();
				 mRenderer._mutex.unlock();
			 break;
			 case 20:
				 mRenderer.create_queue_texture();
			 break;
			 case 126:
				 mRenderer.generate_next_texture();
			 break;
			 case 26:
				 mRenderer._mutex.lock();
				 mRenderer.gen_Location(); 
			     if (mRenderer.queue_display_mode) mRenderer.gen_section_image(true);
				 mRenderer._mutex.unlock();
			break;
			 case 27:
				 mRenderer._mutex.lock();
				 mRenderer.gen_Location(); 
				 mRenderer._mutex.unlock();
			break;
			 case 25:
				 if (mRenderer.queue_display_mode) mRenderer.gen_section_image(true);
			break;
			 }
			 
		 }
	

}
