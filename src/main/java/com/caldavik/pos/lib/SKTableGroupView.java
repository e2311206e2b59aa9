/*
 * Draws a group of tables from a CTableGroupData over a picture background and turns taps on them
 * into click callbacks. onFinishInflate nests a TableGroupView inside a vertical ScrollView inside
 * this horizontal one, so the plan scrolls both ways. setTableGroup or refresh sizes that inner
 * view and sets its background, and its onDraw paints each table's picture, a translucent status
 * mask and a caption. Table positions and sizes pass through getDrawValue with the shared
 * mZoomRate, so drawing and hit-testing agree. A released touch is hit-tested and the table found
 * is posted through TouchHandler to the OnTableClickListener.
 */
package com.caldavik.pos.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

public class SKTableGroupView extends HorizontalScrollView {
	
	/**
	 * Scale from stored table units to pixels; the constructor replaces it with the app zoom
	 * setting divided by ten, so a setting of 15 gives 1.5.
	 */
	private double mZoomRate = 2.0;
	/**
	 * Colors are ARGB with alpha 0xd8, which is 216 of 255, so the table picture still shows
	 * through each status tint.
	 */
	private static final int BUSY_COLOR	= 0xd8f7bf64;
	private static final int SERVED_COLOR = 0xd8ff6ab5;
	private static final int PREPAYMENT_COLOR = 0xd8ff2020;
	private static final int	CLEARING_COLOR = 0xd876f863;
	private static final int UNCAPTURED_COLOR = 0xd88000ff;

	private  Bitmap mBusy;
	private  Bitmap mServed;
	private  Bitmap mPrepayment;
	private  Bitmap mClearing;
	private  Bitmap mUncapture;
	/**
	 * Table pictures keyed by picture id times four plus quarter turns, e.g. picture 7 turned once
	 * is key 29; filled lazily by getImage.
	 */
	private SparseArray<Bitmap> mImages = new SparseArray<Bitmap>();
	
	private CTableGroupData		mTableGroup = null;
	private OnTableClickListener  mOnClick;
	private ScrollView mScrollView;
	private TableGroupView mTableGroupView;
	private TouchHandler			mTouchHandler;
	
	
	public interface OnTableClickListener extends EventListener{
		
		void OnClick(CTableData t);
		
	}
	
	/**
	 * Built with the default Handler constructor, so it is bound to the looper of the thread that
	 * created the view, and the click callback runs from a later message rather than inside touch
	 * dispatch.
	 */
	public class TouchHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			// Message 1 is the tap posted by OnTouch, with the table that was hit as obj.
			case 1:	
				//单击
				CTableData t = (CTableData)msg.obj;
				if( (t != null) && ( mOnClick != null ) ){
					mOnClick.OnClick(t);
				}
				break;
			default:
				super.handleMessage(msg);
				break;
			};
		}
		
	}
			
	public class TableGroupView extends LinearLayout{

		Paint mPaintImage;
		Paint mPaintText;
		Rect mRectDest;
		Rect mRectSour;
		Matrix matrix;

		public TableGroupView(Context context) {
			super(context);
			mPaintImage = new Paint();
			mPaintText=new Paint(); 
			mPaintText.setColor(Color.BLACK); 
			mPaintText.setTextSize(12); 
			mPaintText.setAntiAlias(true); 
			mPaintText.setTextAlign(Paint.Align.CENTER); 
			mRectDest = new Rect();
			mRectSour = new Rect();
			matrix = new Matrix();
			// A LinearLayout skips onDraw unless it has a background; the tables are drawn there.
			setWillNotDraw(false);
		}

		public TableGroupView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		/**
		 * Cached by picture id and quarter turns, so tables sharing a picture keep their own
		 * rotation. Null when the picture file is missing or cannot be decoded.
		 */
		private Bitmap getImage(int pictureId, int rotation){
			// Quarter turns, e.g. rotation 5 gives 5 % 4 = 1, so 90 degrees; a negative rotation
			// is left unrotated.
			int turns = Math.max(rotation % 4, 0);
			int key = pictureId * 4 + turns;
			Bitmap b = SKTableGroupView.this.mImages.get(key);
			if( b == null ){
				String path = CDBPictureMgmt.getPicture(pictureId);
				b = BitmapFactory.decodeFile(path);
				if( turns > 0 && b != null ){
					matrix.setRotate(turns * 90);
					b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);				
				}
				SKTableGroupView.this.mImages.put(key, b);
			}
			
			return b;
		}
		
		/**
		 * Only a table with exactly one order looks at that order's flags, and uncaptured wins
		 * over prepayment printed. With zero or several orders, BUSY and SERVED pick their plain
		 * tint, and a status not listed here gets no mask.
		 */
		private Bitmap getStatusImage(CTableData table){
			Bitmap b = null;
			int count = table.getOrders().size();
			int status = table.getStatus();
			switch( status ){
			case CTableData.STATUS_RESERVATION:
			case CTableData.STATUS_COMBINE:
				b = mBusy;
				break;
			case CTableData.STATUS_BUSY:
			case CTableData.STATUS_SERVED:
				if( count == 1){
					CTableData.CSimpleOrder o = (CTableData.CSimpleOrder)table.getOrders().get(0);
					if( o.isUncaptured() ){
						b = mUncapture;
					}else if( o.isPrepaymentPrinted() ){
						b = mPrepayment;
					}else{
						b = (status == CTableData.STATUS_SERVED) ? mServed : mBusy;
					}
				}else{
					b = (status == CTableData.STATUS_SERVED) ? mServed : mBusy;
				}
				break;
			case CTableData.STATUS_CLEARING:
				b = mClearing;
				break;
			default:
			}
			return b;
		}
		
		/**
		 * Statuses other than CLEARING, SERVED and BUSY show only the name.
		 */
		private String getTableCaption(CTableData table){
			String caption = table.getName();
			int count = table.getOrders().size();
			
			int status = table.getStatus();
			switch( status ){
			case CTableData.STATUS_CLEARING:
				caption = String.format("%s\nClearing", table.getName());
				break;
			case CTableData.STATUS_SERVED:
			case CTableData.STATUS_BUSY:
				if( count == 1 ) {
					CTableData.CSimpleOrder o = (CTableData.CSimpleOrder)table.getOrders().get(0);
					String due = o.getDue();
					// At the bar location the order's name is shown; elsewhere the line shows the
					// number returned by getCreater.
					if( SKTableGroupView.this.mTableGroup.getLocation() == MercuryPOSApp.LOCATION_BAR){
						caption = String.format("%s\n%s\n%s", table.getName(), 
								o.getName(), 
								due);
					}else{
						caption = String.format("%s\nWaiter: %d\n%s", table.getName(), 
								o.getCreater(), 
								due);
					}
				}else{
					// With several orders, or none, guests are summed, e.g. orders of 2 and 3
					// guests give three lines: the name, "2 Orders" and "5 Guests".
					int guests = 0;
					for(int i = 0; i < count; i ++){
						guests += ((CTableData.CSimpleOrder)table.getOrders().get(i)).getGuests();
					}
					caption = String.format("%s\n%d Orders\n%d Guests", table.getName(), count, guests);
				}
				break;
			default:
			}
			return caption;
		}
		
		/**
		 * Splits the caption at each newline and draws the lines centered around the rectangle's
		 * center; an empty caption draws nothing, and a trailing newline adds an empty last line.
		 */
		private void drawText(Canvas canvas, String txt, Rect rect, Paint p){
			
			ArrayList<String> strs = new ArrayList<String>();
			String str = txt.toString();
			while (str.length() > 0) {
				int pos = txt.indexOf('\n');
				if (pos >= 0) {
					String s = txt.substring(0, pos);
					strs.add(s);
					s = txt.substring( pos + 1, txt.length() );
					txt = s;
				}else{
					strs.add(txt);
					break;
				}
			}

			Paint.FontMetrics fm = p.getFontMetrics();
			int size = strs.size();
			int fontHeight = (int) (fm.bottom - fm.top); 
			int startHeight = 0;
			// With a font height of 16 and centerY 100, two lines start at 100 - 2 = 98 and then
			// 114; three lines start at 100 + 4 + 8 - 24 = 88, then 104 and 120.
			if( size % 2 == 0 ){
				startHeight = rect.centerY() - 2 - (size / 2 - 1) * fontHeight;
			}else{
				startHeight = rect.centerY() + 4 + fontHeight / 2 - (fontHeight * size / 2);
			}
			for(int i = 0; i < size; i ++){
				canvas.drawText(strs.get(i), rect.centerX(), startHeight, p);
				startHeight += fontHeight;
			}
		}
		
	    @Override
	    protected void onDraw(Canvas canvas) {
	    	
	    	// Without a group only the background set by buildBackground appears.
	    	if( mTableGroup == null ){
	    		super.onDraw(canvas);
	    		return ;
	    	}
	    	
	    	List<CBaseData> tables = mTableGroup.getTables();
	    	for( int i = 0; i < tables.size(); i ++){
	    		CTableData table = (CTableData) tables.get(i);
	    		int x = getDrawValue(table.getX());
	    		int y = getDrawValue(table.getY());
	    		int width = getDrawValue(table.getWidth());
	    		int height = getDrawValue(table.getHeight());
	    		mRectDest.set(x, y, x + width, y + height);
	    		
	    		//: Draw table;
	    		Bitmap b = getImage(table.getPicture(), table.getRotation());
	    		if( b != null ){
	    			mRectSour.set(0, 0, b.getWidth(), b.getHeight());
	    			canvas.drawBitmap(b, mRectSour, mRectDest, mPaintImage);
	    		}
	    		
	    		//: Draw status;
	    		b = getStatusImage(table);
	    		if( b != null ){
	    			// All five masks have the same size, so mBusy's bounds serve as the source for
	    			// whichever mask was chosen.
	    			mRectSour.set(0, 0, mBusy.getWidth(), mBusy.getHeight());
	    			canvas.drawBitmap(b, mRectSour, mRectDest, mPaintImage);
	    		}
	    		
	    		//: Draw text;
	    		drawText(canvas, getTableCaption(table), mRectDest, mPaintText);
	    	}
	    }
		
	}

	private View.OnTouchListener OnTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			//: Hit-test the tables when the touch is released;
			if(event.getAction() == MotionEvent.ACTION_UP){
				CTableData t = ptInTable(event.getX(), event.getY());
				if( t != null ){
					mTouchHandler.sendMessage(mTouchHandler.obtainMessage(1, t));
				}
				// A miss returns false so the listener leaves the event unconsumed.
				return t == null ? false : true;
			}
			// Returning true for the other actions, ACTION_DOWN included, keeps this view
			// receiving the gesture; otherwise ACTION_UP would not reach it.
			return true;
		}
	};
	
	public SKTableGroupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		//: 初始化屏蔽位图;
		buildMask();
		// buildMask has already run with the initial rate of 2.0, so the masks are 120 pixels
		// square; they are stretched to each table's rectangle when drawn.
		mZoomRate = MercuryPOSApp.appImageZoomRate / 10.0;
		mTouchHandler = new TouchHandler();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		//: 构造背景控件
		mTableGroupView = new TableGroupView(this.getContext());
		// The listener sits on the inner view, so event coordinates are in the plan's own space,
		// already offset by both scroll views.
		mTableGroupView.setOnTouchListener(OnTouch);
		
		//: 构造滚动控件;
		mScrollView = new ScrollView(this.getContext());
		mScrollView.setScrollbarFadingEnabled(false);

		mScrollView.addView(mTableGroupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		addView(mScrollView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}
	
	
	/**
	 * The result is truncated toward zero, e.g. 25 at rate 1.5 is 37.5 and becomes 37.
	 */
	private int getDrawValue(int value){
		int ret = value;
		if( mZoomRate != 1.0 ){
			Double d = Double.valueOf(value) * mZoomRate;
			ret = d.intValue();
		}
		return ret;
	}
	
	/**
	 * Needs onFinishInflate to have run, since it uses mScrollView and the inner view's layout
	 * params.
	 */
	private void buildBackground(){
		boolean isImage = mTableGroup != null;
		String imagePath = "";
		Bitmap bk = null;
		if( isImage ){
			imagePath = CDBPictureMgmt.getPicture( mTableGroup.getPicture() );
			File file = new File(imagePath);
			if( file.exists() ) bk = BitmapFactory.decodeFile( imagePath );
			isImage = bk != null;
		}
		int width, height, top = 0, left = 0;
		// No group, no picture file or one that cannot be decoded: no background and the view
		// fills its parent.
		if( !isImage) {		
			mTableGroupView.setBackgroundDrawable( null );
			width = height = ViewGroup.LayoutParams.MATCH_PARENT;
		} else {
			// Density 0 is Bitmap.DENSITY_NONE, so BitmapDrawable does not rescale the picture for
			// screen density and only getDrawValue sets its size.
			bk.setDensity(0);
			width = getDrawValue(bk.getWidth());
			height= getDrawValue(bk.getHeight());
			// Centers a smaller image through padding, e.g. an 800 pixel wide view and a 600 pixel
			// image give left 100; before layout getWidth and getHeight are 0, so no offset is
			// added.
			if( this.getHeight() > height ) top = (this.getHeight() - height ) / 2;
			if( this.getWidth() > width ) left = ( this.getWidth() - width ) /2;
			if( mZoomRate != 1.0 ){
				bk = Bitmap.createScaledBitmap(bk, 
						getDrawValue(bk.getWidth()), 
						getDrawValue(bk.getHeight()), 
						true);
					mTableGroupView.setBackgroundDrawable( new BitmapDrawable(bk) );
			}else{
				mTableGroupView.setBackgroundDrawable( new BitmapDrawable(bk) );
			}
		}
		// The padding moves the inner view inside the scroll view, and table coordinates stay
		// relative to the inner view, so hit-testing is unaffected.
		mScrollView.setPadding(left, top, 0, 0);
		mTableGroupView.getLayoutParams().width = width;
		mTableGroupView.getLayoutParams().height = height;
	}
	
	private void buildMask(){
		int size = getDrawValue(60);
		mBusy = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mBusy);
		canvas.drawColor(BUSY_COLOR);
		mServed = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(mServed);
		canvas.drawColor(SERVED_COLOR);
		mClearing = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(mClearing);
		canvas.drawColor(CLEARING_COLOR);
		
		mUncapture = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(mUncapture);
		canvas.drawColor(UNCAPTURED_COLOR);
		
		mPrepayment = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(mPrepayment);
		canvas.drawColor(PREPAYMENT_COLOR);
	}
	
	
	/**
	 * Returns the first table in list order whose scaled rectangle holds the point; where tables
	 * overlap this is the one drawn underneath. Rect.contains excludes the right and bottom edges.
	 */
	private CTableData ptInTable(float x, float y){
		CTableData ret = null;
		if( mTableGroup != null ){
			for(int i = 0; i < mTableGroup.getTables().size(); i ++){
				CTableData t = (CTableData) mTableGroup.getTables().get(i);
				int left = getDrawValue(t.getX());
				int top = getDrawValue(t.getY());
				int width = getDrawValue(t.getWidth());
				int height = getDrawValue(t.getHeight());
				Rect rect = new Rect(left, top, left + width, top + height);
				if( rect.contains((int)x, (int)y) ){
					ret = t;
					break;
				}
			}
		}
		return ret;
	}

	public CTableGroupData getTableGroup(){
		return mTableGroup;
	}
	
	public OnTableClickListener getOnTableClickListener(){
		return mOnClick;
	}
	
	/**
	 * Rebuilds the background and size, then redraws; call it after changing the current group's
	 * tables, since setTableGroup ignores the same reference.
	 */
	public void refresh(){
		buildBackground();		
		this.invalidate();
	}
	
	public void setTableGroup( CTableGroupData tg ){
		// Passing the group already shown does nothing, so no rebuild or redraw happens.
		if( mTableGroup != tg ) {
			mTableGroup = tg;
			refresh();
		}
	}

	public  void setOnTableClickListener( OnTableClickListener l ){
		 mOnClick = l;
	}
	
}
