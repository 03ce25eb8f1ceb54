/*
 * Shows a horizontally scrolling breadcrumb row inside one horizontal LinearLayout: a home label,
 * then one label per pushed path segment. Label clicks and goBack ask the IFilePathListener first,
 * and the row is trimmed only when it returns true. pushPath and goBack post this view to a shared
 * main-thread Handler, and run then scrolls the row. The home label's tag keeps its name, so the
 * name can be restored after trimming.
 */
package com.yx.flybox.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvatia.util.android.AfMeasure;
import com.yx.flybox.R;

public class FilePathView extends HorizontalScrollView implements View.OnClickListener, Runnable{

	private static final Handler mHandler = new Handler(Looper.getMainLooper());

	private static final int DELAYMILLIS = 150;

	private int deviation = 24;
	
	private TextView mBtHome = null;
	
	private LinearLayout mContains = null;
	
	private IFilePathListener mListener = null;
	
	private FrameLayout.LayoutParams mLpContains = null;
	
	private LinearLayout.LayoutParams mLpPath = null;
	
	private LinearLayout.LayoutParams mLpHome = null;

	public FilePathView(Context context) {
		super(context);
		initizaltion(context);
	}


	public FilePathView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initizaltion(context);
	}

	public void setListener(IFilePathListener listener){
		mListener = listener;
	}

	private void initizaltion(Context context) {
		// In the layout editor no children are built, so these fields stay null there.
		if(!this.isInEditMode()){
			mContains = new LinearLayout(context);
			mContains.setOrientation(LinearLayout.HORIZONTAL);
			mLpContains = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			this.addView(mContains,mLpContains);
			 
			mBtHome = new TextView(context);
			mBtHome.setGravity(Gravity.CENTER);
			mBtHome.setTag("");
			mBtHome.setOnClickListener(this);
			mBtHome.setBackgroundResource(R.drawable.selector_fm_homebar);
			mLpHome = new LinearLayout.LayoutParams(mLpContains);
			mLpPath = new LinearLayout.LayoutParams(mLpContains);
			mContains.addView(mBtHome, mLpHome);
		}
	}
	

	@Override
	public void onClick(View v) {
		int index = mContains.indexOfChild(v);
		// The last label is checked first, so when only home remains, clicking it reports
		// onGoCurrent rather than onGoHome.
		if(index == mContains.getChildCount() - 1){
			if (mListener != null) {
				mListener.onGoCurrent(this);
			}
		}else if(v == mBtHome){
			if(mListener != null && mListener.onGoHome(this)){
				mBtHome.setText(mBtHome.getTag().toString());
				mContains.removeAllViews();
				mContains.addView(mBtHome,mLpHome);
			}
		}else if (mListener != null) {
			// Counts the labels after the clicked one: with home plus three segments (four
			// children), clicking index 1 gives 4 - 1 - 1 = 2.
			int Layers = mContains.getChildCount() - index - 1;
			if(mListener.onGoBack(this,Layers)){
				// Decrementing i after each removal keeps it at index + 1 while later children
				// shift down, so every label after the clicked one is removed.
				for(int i=index+1;i<mContains.getChildCount();i++){
					mContains.removeViewAt(i--);
				}
			}
		}
	}

	public void pushPath(String Name){
		TextView bt = new TextView(this.getContext());
		bt.setOnClickListener(this);
		bt.setText(Name);
		bt.setGravity(Gravity.CENTER);
		bt.setBackgroundResource(R.drawable.selector_fm_pathbar);
		mContains.addView(bt,mLpPath);
		mHandler.postDelayed(this, DELAYMILLIS);
	}
	
	public int getLayers(){
		return this.mContains.getChildCount();
	}
	
	public boolean goBack(int Layers){
		boolean flag = false;
		int count = this.mContains.getChildCount();
		// Home must remain: with four children, Layers may be 1 to 3. The result reports only that
		// the count was valid, not the listener's answer.
		if(Layers > 0 && (count - Layers >= 1)){
			flag = true;
			if(mListener.onGoBack(this,Layers)){
				for(int i = count - Layers ; i< this.mContains.getChildCount(); i++){
					this.mContains.removeViewAt(i--);
				}
			}
			if(this.mContains.getChildCount() == 1){
				mBtHome.setText(mBtHome.getTag().toString());
			}
			mHandler.postDelayed(this, DELAYMILLIS);
		}
		
		return flag;
	}
	
	@Override
	public void run() {
		// If the row is wider than the view, this scrolls so the row's right edge lines up with
		// the view's right edge; otherwise it returns to the start.
		int width = AfMeasure.measureView(mContains).x;
		if(width > getWidth() ){
			this.smoothScrollTo(width - getWidth(), 0);
		}else{
			this.smoothScrollTo(0, 0);
		}
	}

	public void setHomeName(String name){
		mBtHome.setText(name);
		mBtHome.setTag(name);
	}
	
	public interface IFilePathListener{
		
		public boolean onGoCurrent(FilePathView fp);
		
		public boolean onGoHome(FilePathView fp);
		
		public boolean onGoBack(FilePathView fp, int Layers);
		
	}
}
