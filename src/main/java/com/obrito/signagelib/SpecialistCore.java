/*
 * A CorePlugin that registers itself as the renderer's specialistCore and carries a JSON array,
 * sp_array, which starts null.
 */
package com.obrito.signagelib;

import com.bravivex.lib.CorePlugin;

import org.json.JSONArray;

public class SpecialistCore extends CorePlugin {
	public GLSignageBase mRenderer = null;
	public JSONArray sp_array = null;
			
	public SpecialistCore(GLSignageBase instance)
	{
		mRenderer= instance;
		mRenderer.specialistCore=this;
	}

}
