package com.obrito.signagelib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Log;

import com.bravivex.lib.GLClockDesign;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the ward bed list from the bed-info server call (actif_functions.php?id=2601) and draws
 * it page by page for LiveDisplayBoard. A page is column x row cells, in the same order as the
 * board's frames: in landscape (1920x1080) two columns filled left to right, in portrait
 * (1080x1920) one column. Each bed item gives "patient", "ward", "doctor", "date" and "status"
 * texts, and "fileloc", a photo under uploads/ (as refreshQOS downloads it).
 */
public class WardBedInfo {

	public GLSignageBase mRenderer=null;
	public Context mContext;
	public String tag="wardBedInfo";
	public int row=4;
	public int column=2;
	/** Page last generated; LiveDisplayBoard advances it before each page, so -1 starts at 0. */
	public int page_index=-1;
	public boolean landscape=true;

	// assigned by reference from LiveDisplayBoard.setBedStatusColor
	public float[] doctor_text_color=new float[]{1.0f,1.0f,0.0f,1.0f};
	public float[] patient_text_color=new float[]{1.0f,1.0f,1.0f,1.0f};
	public float[] ward_text_color=new float[]{0.0f,0.0f,0.0f,1.0f};
	public float[] date_text_color=new float[]{1.0f,1.0f,1.0f,1.0f};
	public float[] status_text_color=new float[]{0.0f,0.78f,0.0f,1.0f};
	public float[] discharged_text_color=new float[]{1.0f,0.0f,0.0f,1.0f};

	private JSONArray bed_array=null;

	public WardBedInfo(Context context,GLSignageBase renderer)
	{
		mContext=context;
		mRenderer=renderer;
	}

	/**
	 * Takes a new bed list. The page shape follows the screen: 2 columns of 4 rows in landscape, 1
	 * column of 8 rows in portrait.
	 */
	public void assignBedInfo(JSONArray beds)
	{
		// A square screen counts as landscape.
		landscape=mRenderer.mScreenWidth>=mRenderer.mScreenHeight;
		if(landscape)
		{
			column=2;
			row=4;
		}
		else
		{
			column=1;
			row=8;
		}
		// beds must not be null: the log line below reads its length.
		bed_array=beds;
		Log.d(tag,"beds:"+beds.length()+" landscape:"+landscape);
	}

	/** Pages needed for the list, column x row beds each; 0 with no list. */
	public int get_bed_info_page_count()
	{
		// Read once, so the count uses one list even if assignBedInfo replaces it meanwhile.
		JSONArray list=bed_array;
		if(list==null) return 0;
		int cells=row*column;
		// Rounds up: 17 beds on 8-cell pages give 3 pages.
		return (list.length()+cells-1)/cells;
	}

	/**
	 * Draws page `page` on a transparent bitmap, or returns null when the page starts past the end
	 * of the list. In landscape a cell is 960 px wide and (1080-30)/row px high, the 30 px being the
	 * board's bottom margin; in portrait it is 1080 x 210 px. Only the top 90% of a cell is used,
	 * as the frames behind it are 0.9 of the row.
	 */
	public Bitmap generate_bed_info_page(int page)
	{
		JSONArray list=bed_array;
		if(list==null) return null;
		int cells=row*column;
		int start=page*cells;
		// Also covers an empty list, which has no page 0.
		if(start>=list.length()) return null;

		int page_w=landscape ? 1920 : 1080;
		int page_h=landscape ? 1080 : 1920;
		Bitmap bitmap=Bitmap.createBitmap(page_w,page_h,Bitmap.Config.ARGB_8888);
		Canvas canvas=new Canvas(bitmap);
		Typeface tf=Typeface.createFromAsset(mContext.getResources().getAssets(),"Fonts/PTF75F.ttf");
		int cell_w=page_w/column;
		// Landscape: 1080/36 = 30 px margin, so 1050/4 = 262 px per row. Portrait: 8 rows of 210
		// px use 1680 of the 1920 px.
		int cell_h=landscape ? (page_h-page_h/36)/row : 210;
		// The last page stops at the end of the list and leaves its remaining cells empty.
		for(int cell=0;cell<cells && start+cell<list.length();cell++)
		{
			JSONObject bed=list.optJSONObject(start+cell);
			// A non-object entry leaves its cell blank instead of moving the later beds up.
			if(bed==null) continue;
			// Cells run across, then down: with 2 columns, cell 3 is column 1 of row 1.
			draw_bed(canvas,tf,bed,(cell%column)*cell_w,(cell/column)*cell_h,cell_w,cell_h*0.9f);
		}
		return bitmap;
	}

	/**
	 * One bed: patient and date in the top 22%, the ward in the band the inner frame highlights
	 * (22%..70%), doctor and status below it, all within the left 84%; the photo sits in the
	 * right-hand strip.
	 */
	void draw_bed(Canvas canvas,Typeface tf,JSONObject bed,float x,float y,float cw,float ch)
	{
		float left=x+15;
		// 15 px inset on the left; a 960 px cell leaves 791.4 px for text.
		float text_w=cw*0.84f-15;
		draw_line(canvas,tf,bed.optString("patient"),patient_text_color,left,y,text_w*0.64f,ch*0.22f,false);
		draw_line(canvas,tf,bed.optString("date"),date_text_color,left+text_w*0.66f,y,text_w*0.34f,ch*0.22f,true);
		draw_line(canvas,tf,bed.optString("ward"),ward_text_color,left,y+ch*0.22f,text_w,ch*0.48f,false);
		draw_line(canvas,tf,bed.optString("doctor"),doctor_text_color,left,y+ch*0.70f,text_w*0.58f,ch*0.30f,false);
		String status=bed.optString("status");
		// Any case of "discharged" takes the discharged colour.
		float[] color=status.equalsIgnoreCase("discharged") ? discharged_text_color : status_text_color;
		draw_line(canvas,tf,status,color,left+text_w*0.6f,y+ch*0.70f,text_w*0.4f,ch*0.30f,true);

		String fileloc=bed.optString("fileloc");
		if(fileloc.length()==0) return;
		File file=new File(SignageApplication.get_external_path(),"uploads"+fileloc);
		if(!file.exists()) return;
		Bitmap photo=BitmapFactory.decodeFile(file.getAbsolutePath());
		if(photo==null) return;
		// In both layouts the width bound decides: 124 px in landscape, 140 px in portrait.
		int d=(int)Math.min(ch*0.8f,cw*0.13f);
		Bitmap circle=GLClockDesign.getCircularBitmap(photo,d);
		photo.recycle();
		Paint p=new Paint();
		p.setAntiAlias(true);
		canvas.drawBitmap(circle,x+cw-d-10,y+(ch-d)/2,p);
		circle.recycle();
	}

	/**
	 * One line of text in the box left,top,max_w,max_h: the size starts at 80% of the box height
	 * and shrinks until the text fits the width; it is centred vertically and, if right is set,
	 * aligned to the right edge.
	 */
	void draw_line(Canvas canvas,Typeface tf,String text,float[] color,float left,float top,float max_w,float max_h,boolean right)
	{
		if(text.length()==0) return;
		TextPaint tp=new TextPaint(Paint.ANTI_ALIAS_FLAG);
		tp.setTypeface(tf);
		// Only the RGB parts are used; the fourth value of the colour array is ignored and the
		// text is opaque.
		tp.setColor(Color.rgb((int)(color[0]*255),(int)(color[1]*255),(int)(color[2]*255)));
		tp.setShadowLayer(5f,2f,2f,Color.rgb(15,15,15));
		float size=max_h*0.8f;
		tp.setTextSize(size);
		// Stops at 6 px even if the text is still too wide, so a long text can overflow its box.
		while(size>6 && tp.measureText(text)>max_w)
		{
			size-=0.5f;
			tp.setTextSize(size);
		}
		Paint.FontMetrics fm=tp.getFontMetrics();
		// ascent is negative, so descent - ascent is the text height; this centres it in max_h.
		float baseline=top+(max_h-(fm.descent-fm.ascent))/2-fm.ascent;
		float tx=right ? left+max_w-tp.measureText(text) : left;
		canvas.drawText(text,tx,baseline,tp);
	}
}
