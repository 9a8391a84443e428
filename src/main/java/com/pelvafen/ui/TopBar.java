/*
 * Builds a title bar as a RelativeLayout whose children come from the Topbar XML attributes: a
 * left image button, a centred title, a right image view, left and right text views, and an
 * inflated progress bar along the bottom. The constructor reads every attribute into fields,
 * recycles the TypedArray and styles the children. It then calls addView() to lay them out and
 * setClickLisener() to wire clicks. Left-button clicks go to leftButtonOnClick, and clicks on the
 * right image or the right text both go to rightButtonOnClick of whatever ButtonClickListener is
 * set when the click happens.
 */
package com.pelvafen.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvafen.App;
import com.pelvafen.R;
import com.pelvafen.utils.DensityUtil;

/**
 * 自定义控件：顶部栏
 *
 */
@SuppressLint("ResourceAsColor")
public class TopBar extends RelativeLayout {
	/**
	 * mRightParams first holds the right image's params and is then replaced by a fresh object for
	 * the right text view.
	 */
	private LayoutParams mLeftParams, mRightParams, mTitleParams;
	private int mTitleColor, mRightTextColor,
			mRightBackgroundWidth, mRightBackgroundHeight, mLeftTextColor;

	private String mTitle, mRightText, mLeftText;
	private float mTitleSize, mRightTextSize;
	private Drawable mRightBackground, mLeftBackground;
	// xml定义好的属性，需要去获得
	private int mLeftLeftMargin, mLeftTopMargin, mLeftBottomMargin;
	private ImageButton mLeftButton;
	private ImageView mRightButton;
	private TextView mTvTitle;
	private TextView mTvLeft;
	private TextView mTvRight;
	
	/**
	 * Receives bar clicks; the right image and the right text both report through
	 * rightButtonOnClick, and the title and the left text have no listener.
	 */
	public interface ButtonClickListener {
		public void leftButtonOnClick();
		public void rightButtonOnClick();
	}

	/**
	 * May stay null; each click handler checks it when the click happens, so it can be set or
	 * changed after construction.
	 */
	private ButtonClickListener clickListener;// 接口

	public void setClickListener(ButtonClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@SuppressWarnings("deprecation")
	public TopBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.Topbar);
		// 取出自定义属性
		mTitle = ta.getString(R.styleable.Topbar_titleText);
		// Sizes come back in pixels and pass through px2dip before setTextSize, which takes sp;
		// the dip2px(18) default used when the attribute is absent takes the same path.
		mTitleSize = ta.getDimension(R.styleable.Topbar_titleTextSize,DensityUtil.dip2px(18));
		mTitleSize = DensityUtil.px2dip(mTitleSize);

		mTitleColor = ta.getColor(R.styleable.Topbar_titleTextColor, Color.BLACK);
		mRightText = ta.getString(R.styleable.Topbar_rightText);

		mRightTextColor = ta.getColor(R.styleable.Topbar_rightTextColor, Color.BLACK);
		mRightBackground = ta.getDrawable(R.styleable.Topbar_rightBackground);
		// Dimensions are truncated to int pixels; 0 means unset and is tested in addView.
		mRightBackgroundWidth = (int) ta.getDimension(R.styleable.Topbar_rightBackgroundWidth,
				0);
		mRightBackgroundHeight = (int) ta.getDimension(R.styleable.Topbar_rightBackgroundHeight,
				0);
		mRightTextSize = ta.getDimension(R.styleable.Topbar_rightTextSize,DensityUtil.dip2px(14));
		mRightTextSize = DensityUtil.px2dip(mRightTextSize);
		mLeftText = ta.getString(R.styleable.Topbar_leftText);
		mLeftTextColor = ta.getColor(R.styleable.Topbar_leftTextColor, Color.BLACK);
		mLeftBackground = ta.getDrawable(R.styleable.Topbar_leftBackground);

		// These three margins apply only to the left button.
		mLeftLeftMargin = (int) ta.getDimension(R.styleable.Topbar_leftLeftMargin, 0);
		mLeftTopMargin = (int) ta.getDimension(R.styleable.Topbar_leftTopMargin, 0);
		mLeftBottomMargin = (int) ta.getDimension(R.styleable.Topbar_leftBottomMargin, 0);

		// 用完TypedArray后一定要recycle()
		ta.recycle();
		// 本类有三大组成部分：左按钮、标题、右按钮
		mLeftButton = new ImageButton(context);
		mRightButton = new ImageView(context);
		mTvTitle = new TextView(context);

		mLeftButton.setBackgroundDrawable(mLeftBackground);
		mRightButton.setBackgroundDrawable(mRightBackground);
		mTvLeft=new TextView(context);
		mTvLeft.setText(mLeftText);
		mTvLeft.setTextColor(mLeftTextColor);
		mTvRight=new TextView(context);
		mTvRight.setTextColor(mRightTextColor);
		mTvRight.setText(mRightText);

		mTvRight.setTextSize(mRightTextSize);

		mTvTitle.setText(mTitle);
		mTvTitle.setTextColor(mTitleColor);
		mTvTitle.setTextSize(mTitleSize);
		mTvTitle.setGravity(Gravity.CENTER);
		
		addView();
		setClickLisener();
	}

	/***
	 * 添加子控件
	 */
	private void addView() {
		mLeftParams = new LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		mLeftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);// 与父控件的左方对齐
		mLeftParams.leftMargin = mLeftLeftMargin;
		mLeftParams.topMargin = mLeftTopMargin;
		mLeftParams.bottomMargin = mLeftBottomMargin;

		addView(mLeftButton, mLeftParams);

		// The right image gets a fixed size only when both width and height are nonzero; otherwise
		// it wraps its content.
		if (mRightBackgroundHeight != 0 && mRightBackgroundWidth != 0) {
			mRightParams = new LayoutParams(mRightBackgroundWidth, mRightBackgroundHeight);
		} else {
			mRightParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}

		mRightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		// ALIGN_PARENT_RIGHT pins it to the right edge while CENTER_IN_PARENT keeps it vertically
		// centred.
		mRightParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		mRightParams.rightMargin = DensityUtil.dip2px(8);
		mRightButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(mRightButton, mRightParams);

		mTitleParams = new LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		mTitleParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		addView(mTvTitle, mTitleParams);
		
		
		// A new params object is needed because the previous one is still attached to
		// mRightButton; changing it would also move the image.
		mRightParams = new LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		mRightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		mRightParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		mRightParams.rightMargin = DensityUtil.dip2px(8);		
		// The right text sits at the same spot as the right image and is drawn above it because it
		// is added later.
		addView(mTvRight, mRightParams);

		// The left text takes the left button's spot, as the right text does on the right.
		LayoutParams leftTextParams = new LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		leftTextParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		leftTextParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		leftTextParams.leftMargin = DensityUtil.dip2px(8);
		addView(mTvLeft, leftTextParams);

		// Added last, so the progress bar is drawn over the other children, spanning the full
		// width along the bottom edge.
		initProgressBar();
	}

	private void initProgressBar() {
		// Inflated with a null root, so the layout's own root params are dropped and titleParams
		// decides its size.
		View view = LayoutInflater.from(App.getContext()).inflate(R.layout.title_progress_bar, null);
		LayoutParams titleParams = new LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		addView(view, titleParams);
		
	}

	/****
	 * 标题
	 * 
	 * @param title
	 *            标题文字
	 */
	public void setTitle(String title) {
		mTvTitle.setText(title);
	}
	
	public TextView getRightTextView(){
		return mTvRight;
	}

	/****
	 * 设置右边的文字
	 * 
	 * @param rightText
	 */
	public void setRightText(String rightText) {
		mTvRight.setText(rightText);
	}
	/***
	 * 为控件添加监听
	 */
	private void setClickLisener() {
		mLeftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickListener != null)
					clickListener.leftButtonOnClick();
			}
		});
		mRightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickListener != null) {
					clickListener.rightButtonOnClick();
				}
			}
		});
		// Tapping the right text reports as a right-button click.
		mTvRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickListener != null) {
					clickListener.rightButtonOnClick();
				}
			}
		});
	}
}
