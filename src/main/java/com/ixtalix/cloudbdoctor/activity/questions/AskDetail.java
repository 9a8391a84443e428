/*
 * Shows one consultation thread. It reads the consultation id and state from the launching Intent,
 * loads records page by page through AskService.getConsultInfo, and lets the user reply with text,
 * a voice clip or pictures through AskService.addAnswer. Each successful reply is added to the
 * local list instead of reloading. The string fields mStatus, mOpera and mIsPaid decide what
 * setStatus and setState hide or disable. A Handler ticks once a second to count down the paid
 * time. Picked and photographed images pass through the static NativeImageLoader.mSelectList,
 * which is shared with the picker screen.
 */
package com.ixtalix.cloudbdoctor.activity.questions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvafen.App;
import com.pelvafen.BaseActivity;
import com.pelvafen.ImageManager;
import com.pelvafen.ui.BaseDialog;
import com.pelvafen.ui.TopBar;
import com.pelvafen.ui.TopBar.ButtonClickListener;
import com.pelvafen.utils.DateUtil;
import com.pelvafen.utils.DirectoryUtil;
import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.activity.questions.audio.AudioRecordButton;
import com.ixtalix.cloudbdoctor.activity.questions.audio.AudioRecordButton.AudioFinishRecorderListener;
import com.ixtalix.cloudbdoctor.activity.questions.audio.MediaManager;
import com.ixtalix.cloudbdoctor.activity.questions.audio.MediaManager.DownloadErrorListener;
import com.ixtalix.cloudbdoctor.adapter.ArchiveAdapter;
import com.ixtalix.cloudbdoctor.adapter.AskAdapter;
import com.ixtalix.cloudbdoctor.adapter.AskDetailAdapter;
import com.ixtalix.cloudbdoctor.adapter.AskDetailAdapter.GrideViewOnItemClick;
import com.ixtalix.cloudbdoctor.adapter.AskDetailAdapter.VoiceClick;
import com.ixtalix.cloudbdoctor.common.ActImageShow;
import com.pelvafen.ui.AutoListView;
import com.pelvafen.ui.AutoListView.OnLoadListener;
import com.pelvafen.ui.AutoListView.OnRefreshListener;
import com.ixtalix.cloudbdoctor.common.ConsultBackDialog;
import com.ixtalix.cloudbdoctor.common.ConsultBackDialog.ConsultClickListener;
import com.ixtalix.cloudbdoctor.common.PushService;
import com.ixtalix.cloudbdoctor.common.PushService.RefreshListener;
import com.ixtalix.cloudbdoctor.common.comment.ImageGroup;
import com.ixtalix.cloudbdoctor.common.comment.other.NativeImageLoader;
import com.ixtalix.cloudbdoctor.model.MArchive;
import com.ixtalix.cloudbdoctor.model.MConsult;
import com.ixtalix.cloudbdoctor.model.MPicture;
import com.ixtalix.cloudbdoctor.service.AskService;
import com.ixtalix.cloudbdoctor.service.LoginUnuseHandle;
import com.ixtalix.cloudbdoctor.service.OnResultListener;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 问题详情
 */
public class AskDetail extends BaseActivity {
	private TopBar bar;
	private AutoListView listView;
	private AskDetailAdapter mAdapter;
	private List<MConsult> mList;
	private AskService mService;
	/**
	 * Identifier sent with every AskService call made by this screen.
	 */
	private String mConsultId;
	/**
	 * String form of an AskAdapter status constant. It is compared in setStatus and sent back to
	 * the caller in the result Intent.
	 */
	private String mStatus;
	private TextView mTvContent;
	private TextView mTvTitle;
	private Button mBtnAskAgain;
	/**
	 * Request code for the ImageGroup picker. onActivityResult uses it to tell the picker result
	 * apart from REQ_TAKE_PIC.
	 */
	private static final int REQ_VIEW_IMAGE = 0x0110;
	private LinearLayout mLlConsult;
	private ArchiveAdapter mArchiveAdapter;
	private List<Object> mArchiveList;
	private LinearLayout mLlOver;
	private ListView mArchiveListView;
	private ImageView mIv;
	/**
	 * Attachments of the first record of a full load; they are shown through mIv and opened
	 * together by showPic.
	 */
	private List<Object> mAttrList;
	private TextView mTvCollapseTitle;
	private ImageView mIvCollapse;
	private LinearLayout mLlCard;
	private LinearLayout mLlList;
	private TextView mTvBegainDate;
	private TextView mTvSex;
	private TextView mTvAge;
	private EditText mEtContent;
	private ImageView mIvVoice;
	/**
	 * Operation flag from the Intent; setState dims the reply button when it equals "0".
	 */
	private String mOpera;
	/**
	 * Row index passed in by the caller (default 0) and sent back unchanged so the caller can
	 * update that row.
	 */
	private int mPosition;
	private AudioRecordButton mAudioRecordBtn;
	private ImageView mIvPicture;
	private ImageView mIvPhoto;
	private static final int REQ_TAKE_PIC = 0x0111;
	/**
	 * Passed through to getConsultInfo as given; defaults to 0 when the Intent has no "type".
	 */
	private int mType;
	private Button mBtnWaiting;
	private TextView mTvLeftTime;
	/**
	 * Length of the paid consultation in seconds, read from "consultDocTime".
	 */
	private int mConsultTotalTime;
	/**
	 * Base time for the countdown; the seconds left are mConsultTotalTime minus the seconds
	 * elapsed since this moment.
	 */
	private Date mPaidTime;
	/**
	 * Set when the countdown reaches zero or the activity is destroyed; after that the Handler
	 * stops scheduling ticks and countTime does nothing.
	 */
	private boolean isOver;
	private String mTakePhotoPicPath;
	/**
	 * Path of the clip now playing, or null. Tapping the same path again stops it instead of
	 * starting it again.
	 */
	private String mPlayingSound;
	/**
	 * Bubble view whose background is animated while an answer clip plays; viewanimLeft does the
	 * same for question clips.
	 */
	private View viewanimRight;
	private View viewanimLeft;
	/**
	 * Paging cursor. -1 asks for a full reload; otherwise it holds the recordId of the first
	 * record of the last page, so the next getData fetches the page before it.
	 */
	private int mId = -1;
	/**
	 * Paid flag kept as the strings "true" or "false"; getData overwrites it from the server's
	 * "ispaid".
	 */
	private String mIsPaid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The layout is set first so the findViewById lookups in initView can find their views.
		setContentView(R.layout.activity_healthy_ask_detail);
		initView();
		onCreateTitleBar();
		initEvents();
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initView() {
		listView = (AutoListView) findViewById(R.id.list_view);
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		mTvCollapseTitle = (TextView) findViewById(R.id.tv_collpse_title);
		mTvContent = (TextView) findViewById(R.id.tv_content);
		mList = new ArrayList<MConsult>();
		// The adapter is built on mList itself, so rows added to or cleared from mList appear
		// after notifyDataSetChanged.
		mAdapter = new AskDetailAdapter(mList);
		listView.setAdapter(mAdapter);
		Intent intent = getIntent();
		mConsultId = intent.getStringExtra("consultId");
		mStatus = intent.getStringExtra("status");
		mOpera = intent.getStringExtra("opera");
		mPosition = intent.getIntExtra("position", 0);
		String title = intent.getStringExtra("title");
		String content = intent.getStringExtra("content");
		mIsPaid = intent.getStringExtra("ispaid");
		mType = intent.getIntExtra("type", 0);
		mTvTitle.setText(title);
		mTvCollapseTitle.setText(title);
		mTvContent.setText(content);

		mService = new AskService();
		mBtnAskAgain = (Button) findViewById(R.id.btn_ask_again);

		mLlConsult = (LinearLayout) findViewById(R.id.ll_consult);

		mArchiveList = new ArrayList<Object>();
		mLlOver = (LinearLayout) findViewById(R.id.ll_over);

		mArchiveListView = (ListView) findViewById(R.id.archive_list);
		mArchiveAdapter = new ArchiveAdapter(getApplicationContext(), mArchiveList, mArchiveListView);
		mArchiveListView.setAdapter(mArchiveAdapter);

		mIv = (ImageView) findViewById(R.id.iv);
		mAttrList = new ArrayList<Object>();
		mIvCollapse = (ImageView) findViewById(R.id.btn_collapse);
		mLlCard = (LinearLayout) findViewById(R.id.ll_card);
		mLlList = (LinearLayout) findViewById(R.id.ll_list);
		mTvBegainDate = (TextView) findViewById(R.id.begain_date);
		mTvSex = (TextView) findViewById(R.id.tv_sex);
		mTvAge = (TextView) findViewById(R.id.tv_age);
		mEtContent = (EditText) findViewById(R.id.et_content);
		mIvVoice = (ImageView) findViewById(R.id.voice);

		mAudioRecordBtn = (AudioRecordButton) findViewById(R.id.recordButton);
		mEtContent = (EditText) findViewById(R.id.et_content);
		mIvPicture = (ImageView) findViewById(R.id.picture);
		mIvPhoto = (ImageView) findViewById(R.id.photo);
		mBtnWaiting = (Button) findViewById(R.id.btn_waiting);
		mTvLeftTime = (TextView) findViewById(R.id.tv_leftTime);
		// mId is still -1 here, so this first request is a full load that clears the list and
		// scrolls to the bottom.
		getData();

	}

	@Override
	protected void onCreateTitleBar() {
		bar = (TopBar) this.findViewById(R.id.titlebar);
		bar.setClickListener(new ButtonClickListener() {

			@Override
			public void rightButtonOnClick() {

				// All three reason callbacks pass the chosen reason to consultOver. Cancel only
				// closes the dialog.
				final ConsultBackDialog dialog = new ConsultBackDialog(AskDetail.this, "请选择结束咨询的原因",
						R.layout.dialog_consult_over);
				dialog.show();
				dialog.setClickListener(new ConsultClickListener() {
					@Override
					public void onOther(String reason) {
						consultOver(dialog, reason);
					}

					@Override
					public void onNotGood(String reason) {
						consultOver(dialog, reason);
					}

					@Override
					public void onCancel() {
						dialog.dismiss();
					}

					@Override
					public void onNoTime(String reason) {
						consultOver(dialog, reason);
					}
				});
			}

			@Override
			public void leftButtonOnClick() {
				Intent intent = new Intent();
				intent.putExtra("status", mStatus);
				intent.putExtra("opera", mOpera);
				intent.putExtra("position", mPosition);
				// Result code 2 carries status, opera and position back to the caller. The back
				// key sends the same result from onKeyDown.
				setResult(2, intent);
				finish();
			}

		});
		setStatus();
	}

	/**
	 * 设置状态
	 */
	private void setStatus() {
		// setStatus only hides views or blanks text and never shows them again. The "终止" text and
		// the over bar come back only through the paid branch in getData.
		if (String.valueOf(AskAdapter.STATUS_OVER).equals(mStatus)) {// 已终止时清除终止按钮
			TextView rightText = bar.getRightTextView();
			rightText.setText("");
			rightText.setOnClickListener(null);
			mLlOver.setVisibility(View.GONE);
		}
		// An unpaid consultation shows the waiting button in place of the over bar and removes the
		// terminate text.
		if ("false".equals(mIsPaid)) {
			mLlOver.setVisibility(View.GONE);
			mBtnWaiting.setVisibility(View.VISIBLE);
			bar.getRightTextView().setText("");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Acting only when the repeat count is 0 means a held back key finishes the screen once,
		// with the same result code 2 as the left title button.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			Intent intent = new Intent();
			intent.putExtra("status", mStatus);
			intent.putExtra("opera", mOpera);
			intent.putExtra("position", mPosition);
			setResult(2, intent);
			finish();
		}
		return false;
	}

	@Override
	protected void initEvents() {
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tapped row opens a new AskDetail that gets only a consultId, taken from the
				// row's hidden id view. Integer.parseInt turns "007" into "7", and non-numeric
				// text throws NumberFormatException.
				Intent i = new Intent(AskDetail.this, AskDetail.class);
				TextView idtv = (TextView) view.findViewById(R.id.ask_item_id);
				if (idtv != null && idtv.getText() != null) {
					i.putExtra("consultId", String.valueOf(Integer.parseInt(idtv.getText().toString())));
					startActivity(i);
				}
			}
		});
		// Refresh and load both call getData with the current mId. Unless mId has been reset to
		// -1, both fetch the page before the oldest loaded record.
		listView.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				getData();
			}
		});
		listView.setOnLoadListener(new OnLoadListener() {
			@Override
			public void onLoad() {
				getData();
			}
		});
		mAdapter.setClickListener(new GrideViewOnItemClick() {

			@Override
			public void onItemClick(List<Object> attsList, int position) {
				showPic(attsList, position);
			}

		});
		mAdapter.setVoiceClickListener(new VoiceClick() {

			@Override
			public void onRightVoiceClick(String filePath, TextView tvAnswer) {
				// A tap on the clip that is playing stops it through isStop. Otherwise the path is
				// recorded, both bubbles return to their still frame, and the tapped view starts
				// the play_left animation. Question bubbles do the same with the play_right
				// drawables.
				if (isStop(filePath)) {
					viewanimRight.setBackgroundResource(R.drawable.play_left3);
				} else {

					mPlayingSound = filePath;
					if (viewanimRight != null) {
						viewanimRight.setBackgroundResource(R.drawable.play_left3);
						viewanimRight = null;
					}
					if (viewanimLeft != null) {
						viewanimLeft.setBackgroundResource(R.drawable.play_right3);
					}
					viewanimRight = tvAnswer;
					viewanimRight.setBackgroundResource(R.drawable.play_left);
					// The cast works only because play_left, just set as the background, is an
					// AnimationDrawable; starting it plays the frames.
					AnimationDrawable drawable = (AnimationDrawable) viewanimRight.getBackground();
					drawable.start();
					// Playback finishing and a download error both clear mPlayingSound and reset
					// the bubble, so the next tap starts playback again.
					MediaManager.playSound(filePath, new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							mPlayingSound = null;
							viewanimRight.setBackgroundResource(R.drawable.play_left3);
						}
					}, new DownloadErrorListener() {

						@Override
						public void onError() {
							mPlayingSound = null;
							viewanimRight.setBackgroundResource(R.drawable.play_left3);
						}
					});
				}

			}

			@Override
			public void onLeftVoiceClick(String filePath, TextView tvQuestion) {
				if (isStop(filePath)) {
					viewanimLeft.setBackgroundResource(R.drawable.play_right3);
				} else {
					mPlayingSound = filePath;
					if (viewanimLeft != null) {
						viewanimLeft.setBackgroundResource(R.drawable.play_right3);
						viewanimLeft = null;
					}
					if (viewanimRight != null) {
						viewanimRight.setBackgroundResource(R.drawable.play_left3);
					}
					viewanimLeft = tvQuestion;
					viewanimLeft.setBackgroundResource(R.drawable.play_right);
					AnimationDrawable drawable = (AnimationDrawable) viewanimLeft.getBackground();
					drawable.start();
					MediaManager.playSound(filePath, new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							mPlayingSound = null;
							viewanimLeft.setBackgroundResource(R.drawable.play_right3);
						}
					}, new DownloadErrorListener() {

						@Override
						public void onError() {
							mPlayingSound = null;
							viewanimLeft.setBackgroundResource(R.drawable.play_right3);
						}
					});
				}
			}
		});
		mBtnAskAgain.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is URL-encoded as UTF-8 before sending; for example "你" becomes
				// "%E4%BD%A0". The encoded form is also the content stored in the local record.
				String content = mEtContent.getText().toString();

				try {
					content = URLEncoder.encode(content, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				// Empty input encodes to "", so it gets the toast instead of a request.
				if (content != null && !content.equals("")) {
					showUnClickableProcessDialog(AskDetail.this);
					addConsultRecord(content, null, null, null);
				} else {
					showShortToast("请填写回复内容");
				}
			}
		});
		mLlConsult.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on the collapsed bar expands the full card. The collapse button, the title
				// and the content each collapse it again.
				mLlConsult.setVisibility(View.GONE);
				mLlCard.setVisibility(View.VISIBLE);
			}
		});
		mArchiveListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(AskDetail.this, Conclution.class);
				// Only a row with a hidden id view opens Conclution. It passes the row id and the
				// exam user id, and "year" only when the time text is longer than 4 characters,
				// using characters 0 to 3.
				TextView idtv = (TextView) view.findViewById(R.id.archive_item_id);
				if (idtv != null) {
					TextView timetv = (TextView) view.findViewById(R.id.archive_item_time);
					TextView examUserId = (TextView) view.findViewById(R.id.exam_user_id);
					String userIdStr = examUserId.getText().toString();
					if (idtv != null && idtv.getText() != null) {
						String idstr = idtv.getText().toString();
						i.putExtra("idRow", idstr);
						i.putExtra("examUserId", userIdStr);
						String time = timetv.getText().toString();
						if (time != null && time.length() > 4) {
							i.putExtra("year", time.substring(0, 4));
						}
						startActivity(i);
					}
				}
			}
		});
		mIv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showPic(mAttrList, 0);
			}
		});
		mIvCollapse.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mLlCard.setVisibility(View.GONE);
				mLlConsult.setVisibility(View.VISIBLE);
			}
		});
		mTvTitle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mLlCard.setVisibility(View.GONE);
				mLlConsult.setVisibility(View.VISIBLE);
			}
		});
		mTvContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mLlCard.setVisibility(View.GONE);
				mLlConsult.setVisibility(View.VISIBLE);
			}
		});

		// The push listener is static. While this screen is not finishing, a push resets mId to -1
		// so getData does a full reload, and the method returns true; once finishing it returns
		// false.
		PushService.setRefreshListener(new RefreshListener() {
			@Override
			public boolean onRefresh() {
				boolean success = false;
				if (AskDetail.this != null && !AskDetail.this.isFinishing()) {
					mId = -1;
					getData();
					success = true;
				}
				return success;
			};
		});

		/*
		 * 录音监听
		 */
		mAudioRecordBtn.setAudioFinishRecorderListener(new AudioFinishRecorderListener() {
			@Override
			public void onFinished(float seconds, String filePath) {
				recordeFinish(seconds, filePath);
			}

			@Override
			public void onCancle(float seconds, String filePath) {
				showIsCancleDialog(seconds, filePath);
			}

		});

		mIvVoice.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switches between voice mode (record button, keyboard icon, no soft input) and
				// text mode (edit box, voice icon, soft input). The send and photo buttons are set
				// again to match the current text.
				if (mAudioRecordBtn.getVisibility() == View.GONE) {
					mAudioRecordBtn.setVisibility(View.VISIBLE);
					mEtContent.setVisibility(View.GONE);
					hideSoftInput();
					hideButton();
					mIvVoice.setImageResource(R.drawable.icon_keybord);
				} else {
					mAudioRecordBtn.setVisibility(View.GONE);
					mEtContent.setVisibility(View.VISIBLE);
					showSoftInput();
					checkButtonIsShow(mEtContent.getText().toString());
					mIvVoice.setImageResource(R.drawable.icon_voice);
				}
			}
		});
		mEtContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit, including setText(""), so the send button appears only
				// while the box has text.
				checkButtonIsShow(s.toString());
			}
		});
		mIvPicture.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The limit of 4 is set in the static field before the picker opens. The picker's
				// result comes back under REQ_VIEW_IMAGE.
				NativeImageLoader.allPicNum = 4;
				Intent intent = new Intent(AskDetail.this, ImageGroup.class);
				startActivityForResult(intent, REQ_VIEW_IMAGE);
			}
		});
		mIvPhoto.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				takePhoto();
			}
		});
	}

	/**
	 * 停止播放
	 * 
	 * @param path
	 */
	private boolean isStop(String path) {
		// Returns true only when path is the clip now playing. In that case the player is released
		// and mPlayingSound cleared, so a second tap stops playback; a null path never matches.
		boolean isStop = false;
		if (path != null && path.equals(mPlayingSound)) {
			MediaManager.release();
			mPlayingSound = null;
			isStop = true;
		}
		return isStop;
	}

	/**
	 * 检查按钮显示
	 * 
	 * @param str
	 */
	private void checkButtonIsShow(String str) {
		// Only the exact empty string hides the send button; text made only of spaces still shows
		// it.
		if (!"".equals(str)) {
			showButton();
		} else {
			hideButton();
		}
	}

	/**
	 * 显示发送按钮
	 */
	private void showButton() {
		// The photo button and the send button share one slot, and these two methods always keep
		// exactly one of them visible.
		mIvPhoto.setVisibility(View.GONE);
		mBtnAskAgain.setVisibility(View.VISIBLE);
	}

	/**
	 * 隐藏按钮
	 */
	private void hideButton() {
		mIvPhoto.setVisibility(View.VISIBLE);
		mBtnAskAgain.setVisibility(View.GONE);
	}

	/**
	 * 键盘出现
	 */
	private void showSoftInput() {

		InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
		// toggleSoftInput switches the keyboard's current state, so it shows the keyboard only if
		// it was hidden.
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		// 获取焦点
		mEtContent.requestFocus();

	}

	/**
	 * button1 dismisses the dialog and discards the recording. btn_cancel dismisses it and still
	 * sends the clip through recordeFinish.
	 */
	private void showIsCancleDialog(final float seconds, final String filePath) {
		View view = LayoutInflater.from(App.getContext()).inflate(R.layout.dialog_record_cancel, null);
		final BaseDialog dialog = new BaseDialog(this, view);
		dialog.show();
		TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
		tvContent.setText("您正在取消发送本次录音，确定要取消吗？");
		Button button1 = (Button) view.findViewById(R.id.button1);
		Button buttonCancel = (Button) view.findViewById(R.id.btn_cancel);
		button1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		buttonCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				recordeFinish(seconds, filePath);
			}
		});

	}

	// 录音完成监听事件后处理动作
	private void recordeFinish(final float seconds, final String filePath) {
		// The clip goes up as a single-file list. Its length is cut to whole seconds, so 3.8 s is
		// sent as 3.
		final List<String> list = new ArrayList<String>();
		list.add(filePath);
		showUnClickableProcessDialog(AskDetail.this);
		// On success the first path in the result becomes the clip's path, and a local answer
		// record marked as read is added at the bottom. The result must be a non-empty list of
		// strings.
		mService.addAnswer(mConsultId, null, list, (int) seconds, AskDetailAdapter.TYPE_VOICE, new OnResultListener() {
			@Override
			public void onSuccess(Object resultList) {
				closeProcessDialog();
				MConsult recorder = new MConsult();
				MPicture pic = new MPicture();
				pic.path = (String) ((List<?>) resultList).get(0);
				pic.type = AskDetailAdapter.TYPE_VOICE;
				pic.length = (int) seconds;
				pic.isRead = true;
				recorder.attsList = new ArrayList<Object>();
				recorder.attsList.add(pic);

				// The local time uses the same "MM月dd日 HH:mm" form for voice, text and picture
				// replies.
				recorder.createTime = DateUtil.getCurrentDate("MM月dd日 HH:mm");
				recorder.type = MConsult.TYPE_ANSWER;
				mList.add(recorder);
				mAdapter.notifyDataSetChanged();
				scrollMyListViewToBottom();
			}

			@Override
			public void onError(String error) {
				showShortToast(error);
				closeProcessDialog();
			}
		});
	}

	/**
	 * 添加回复内容
	 * 
	 * @param content
	 * @param files
	 * @param length
	 * @param type
	 */
	private void addConsultRecord(final String content, List<String> files, Integer length, Integer type) {

		// A successful text reply marks the consultation as dealt with. Clearing the box goes
		// through the text watcher and brings back the photo button.
		mService.addAnswer(mConsultId, content, files, length, type, new OnResultListener() {
			@Override
			public void onSuccess(Object resultList) {
				closeProcessDialog();
				mStatus = String.valueOf(AskAdapter.STATUS_DEALED);
				mEtContent.setText("");
				MConsult recorder = new MConsult();
				recorder.createTime = DateUtil.getCurrentDate("MM月dd日 HH:mm");
				recorder.content = content;
				recorder.type = MConsult.TYPE_ANSWER;
				mList.add(recorder);
				mAdapter.notifyDataSetChanged();
				scrollMyListViewToBottom();
			}

			@Override
			public void onError(String error) {
				showShortToast(error);
				closeProcessDialog();
			}
		});
	}

	/**
	 * 隐藏键盘
	 */
	private void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEtContent.getWindowToken(), 0);
	}

	/**
	 * 拍照上传
	 */
	private void takePhoto() {
		try {
			// The camera opens only if an app can handle ACTION_IMAGE_CAPTURE. The target file is
			// created first, so its path is kept in mTakePhotoPicPath for onActivityResult. Any
			// exception while preparing or starting shows the same toast.
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
				// Create the File where the photo should go
				File photoFile = null;
				try {
					photoFile = createImageFile();
					// 保存图片路径
					mTakePhotoPicPath = photoFile.getAbsolutePath();
				} catch (IOException ex) {
					ex.printStackTrace();
					showShortToast("拍照失败请选择图片上传");
				}
				// Continue only if the File was successfully created
				if (photoFile != null) {
					// The camera writes the full image into this file instead of returning a
					// thumbnail in the result Intent.
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
					startActivityForResult(takePictureIntent, REQ_TAKE_PIC);
				}
			}
		} catch (Exception e) {
			showShortToast("拍照失败请选择图片上传");
		}
	}

	/**
	 * 创建图片文件
	 * 
	 * @return
	 * @throws IOException
	 */
	public File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		// File.createTempFile adds a unique part between this prefix and ".jpg", so two photos
		// taken in the same second still get different files. The picture directory is created
		// first if it is missing.
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = new File(DirectoryUtil.getPicDirectory());
		if (!storageDir.isDirectory()) {
			storageDir.mkdirs();
		}
		File image = File.createTempFile(imageFileName, /* prefix */
				".jpg", /* suffix */
				storageDir /* directory */
		);
		return image;
	}

	private void consultBack(final ConsultBackDialog dialog, final String reason) {
		// The dialog closes before the request. On success the status becomes STATUS_CONVERT and
		// opera OPERA_NO, and they are returned with result code 2 before the screen finishes.
		dialog.dismiss();
		mService.backConsult(mConsultId, reason, new OnResultListener() {

			@Override
			public void onSuccess(Object resultList) {
				showShortToast("撤回成功");
				mStatus = String.valueOf(AskAdapter.STATUS_CONVERT);
				mOpera = String.valueOf(AskAdapter.OPERA_NO);
				Intent intent = new Intent();
				intent.putExtra("status", mStatus);
				intent.putExtra("opera", mOpera);
				intent.putExtra("position", mPosition);
				setStatus();
				setResult(2, intent);
				finish();

			}

			@Override
			public void onError(String error) {
				showShortToast(error);
			}

		});
	}

	private void consultOver(ConsultBackDialog dialog, final String reason) {
		// On success the status becomes over and the reply button is dimmed before finish. No
		// result is set here, so the caller receives RESULT_CANCELED.
		dialog.dismiss();
		mService.terminateConsult(mConsultId, reason, new OnResultListener() {
			@Override
			public void onSuccess(Object resultList) {
				mStatus = String.valueOf(AskAdapter.STATUS_OVER);
				mOpera = String.valueOf(AskAdapter.OPERA_NO);
				setBtnAskAgainUnclick();
				setStatus();
				showShortToast("结束成功");
				finish();

			}

			@Override
			public void onError(String error) {
				showShortToast(error);
			}

		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pictures chosen in the picker are uploaded only when the selection is not empty.
		if (resultCode == Activity.RESULT_OK && requestCode == REQ_VIEW_IMAGE) {
			// NativeImageLoader.mSelectList is static and shared with the picker. It is cleared
			// after each upload attempt, when the picker comes back without 完成 and in onDestroy,
			// so old selections are not sent again.
			if (!NativeImageLoader.mSelectList.isEmpty()) {
				showUnClickableProcessDialog(this);
				// 添加图片
				addConsultPicture("", NativeImageLoader.mSelectList, null, AskDetailAdapter.TYPE_PICTURE);
			}

		} else if (requestCode == REQ_VIEW_IMAGE) {
			NativeImageLoader.mSelectList.clear();
		} else if (requestCode == REQ_TAKE_PIC) {
			// The camera path runs whatever the result code. A zero-length file means no photo was
			// saved, so it is deleted. Otherwise its path joins the shared selection and is
			// uploaded.
			if (mTakePhotoPicPath == null) {
				showShortToast("拍照失败请选择图片上传");
			} else {
				File file = new File(mTakePhotoPicPath);
				if (file.length() <= 0) {
					if (file.exists()) {
						file.delete();
					}
				} else {
					NativeImageLoader.mSelectList.add(mTakePhotoPicPath);
					showUnClickableProcessDialog(this);
					// 添加图片
					addConsultPicture("", NativeImageLoader.mSelectList, null, AskDetailAdapter.TYPE_PICTURE);
				}
			}
		}
		// Result code 1 from any child screen triggers a full reload with the status set to dealt
		// with.
		if (resultCode == 1) {
			mId = -1;
			mStatus = String.valueOf(AskAdapter.STATUS_DEALED);
			getData();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void addConsultPicture(String content, final List<String> files, Integer length, Integer type) {
		// The shared selection list itself is sent as the files, always with TYPE_PICTURE and no
		// text. It is cleared on success and on error, so a later upload starts empty.
		mService.addAnswer(mConsultId, null, files, null, AskDetailAdapter.TYPE_PICTURE, new OnResultListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object resultList) {
				closeProcessDialog();
				NativeImageLoader.mSelectList.clear();
				MConsult recorder = new MConsult();
				List<Object> list = (List<Object>) resultList;
				recorder.attsList = new ArrayList<Object>();
				// Each returned path becomes one picture, so one upload of three images adds a
				// single record with three attachments.
				for (int i = 0; i < list.size(); i++) {
					MPicture pic = new MPicture();
					pic.path = (String) list.get(i);
					pic.type = AskDetailAdapter.TYPE_PICTURE;
					recorder.attsList.add(pic);
				}
				recorder.createTime = DateUtil.getCurrentDate("MM月dd日 HH:mm");
				recorder.type = MConsult.TYPE_ANSWER;
				mList.add(recorder);
				mAdapter.notifyDataSetChanged();
				scrollMyListViewToBottom();
			}

			@Override
			public void onError(String error) {
				showShortToast(error);
				NativeImageLoader.mSelectList.clear();
				closeProcessDialog();
			}
		});
	}

	private void setBtnAskAgainUnclick() {
		// An alpha of 100 out of 255 dims the button to about 40% opacity, and it no longer takes
		// clicks.
		mBtnAskAgain.getBackground().setAlpha(100);
		mBtnAskAgain.setClickable(false);
	}

	private void setState() {
		// An opera of "0" dims and disables the reply button. Both the terminate and withdraw
		// paths set opera to 0; a screen opened with only the consultId has no opera.
		if ("0".equals(mOpera)) {// 当操作状态为0，即设置为不可执行
			setBtnAskAgainUnclick();
		}
	}

	/**
	 * 付费后设置界面
	 */
	private void setPaided() {
		// After payment the waiting button gives way to the over bar.
		mBtnWaiting.setVisibility(View.GONE);
		mLlOver.setVisibility(View.VISIBLE);
	}

	private void getData() {

		// With mId of -1 the server returns the full thread; otherwise the records before mId.
		// mType is passed along unchanged.
		mService.getConsultInfo(mConsultId, mId, mType, new OnResultListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object resultList) {
				listView.onRefreshComplete();
				listView.onLoadComplete();
				Map<String, Object> map = (Map<String, Object>) resultList;
				List<MConsult> list = (List<MConsult>) map.get("consultList");
				
				// 修改是否付费的状态
				if(map.containsKey("ispaid")){
					// String.valueOf turns a Boolean true into "true", so only that value switches
					// the screen to paid and restores the terminate text.
					mIsPaid = String.valueOf(map.get("ispaid"));
					if("true".equals(mIsPaid)){
						setPaided();
						bar.getRightTextView().setText("终止");
					}
				}
			
				// 设置档案列表
				mArchiveList.clear();
				mArchiveList.addAll((List<Object>) map.get("archiveList"));
				if (mArchiveList != null && !mArchiveList.isEmpty()) {
					mArchiveAdapter.notifyDataSetChanged();
					setLlListVisible();
					MArchive arch = (MArchive) mArchiveList.get(0);
					if (arch.sex != null) {
						mTvSex.setVisibility(View.VISIBLE);
						mTvSex.setText(arch.sex);
					}
					if (arch.age != null) {
						mTvAge.setVisibility(View.VISIBLE);
						mTvAge.setText(arch.age);
					}
				}
				// 请求到的id
				int recordId = 0;
				if (list != null && !list.isEmpty()) {
					recordId = list.get(0).recordId;
				}
				// A full reset happens on the first load, or when the server marks its first
				// record with recordId -1. showAttsPic then takes the first record out of the list
				// for the header card, so that record never reaches mList.
				if (mId == -1 || recordId == -1) {
					mList.clear();
					showAttsPic(list);
					// A "timeOut" of 1 or 2 marks the consultation as over before setStatus runs.
					if (map.containsKey("timeOut")) {
						int timeOut = (Integer) map.get("timeOut");
						if (timeOut == 1 || timeOut == 2) {
							mStatus = String.valueOf(AskAdapter.STATUS_OVER);
						}
					}
				}
				// Each page is put at the top, because pages are fetched backwards from the oldest
				// loaded record.
				mList.addAll(0, list);
				setState();
				// 设置状态
				setStatus();
				mAdapter.notifyDataSetChanged();
				listView.setResultSize(8);
				if (mId == -1) {// 当是第一次加载时，滚动到底部
					scrollMyListViewToBottom();
				} else {
					// After loading older records the view moves to keep the user near the rows
					// already on screen; a page of 5 records selects position 6.
					if (!list.isEmpty()) {
						listView.setSelection(list.size() + 1);
					}
				}

				if (!list.isEmpty()) {
					// The cursor moves to the first remaining record of this page. After a full
					// reset that is the record after the one removed by showAttsPic.
					mId = list.get(0).recordId;
				}
				// When "paidTime" is present, "consultDocTime" is read with it and must be an
				// Integer.
				if (map.containsKey("paidTime")) {
					String paidTime = (String) map.get("paidTime");
					mConsultTotalTime = (Integer) map.get("consultDocTime");
					countTime(paidTime);
				}

			}

			@Override
			public void onError(String error) {
				if (!LoginUnuseHandle.handleUnLogin(AskDetail.this, error)) {
					showShortToast(error);
					listView.onRefreshComplete();
					listView.onLoadComplete();
					listView.setResultSize(0);
				}
			}
		});
	}

	
	/*
	 * 计算剩余时间
	 */
	private void countTime(String paidTime) {
		// Nothing starts once isOver is set; otherwise message 0 runs the first tick at once.
		if (paidTime != null && !isOver) {
			mPaidTime = DateUtil.strToDate(paidTime, "yyyy-MM-dd HH:mm:ss");
			mHandler.sendEmptyMessage(0);
		}
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Date currentDate = new Date();
			// Example: consultDocTime 1800 and 1,615,500 ms elapsed give 1615 s, so s is 185 and
			// the label reads "3:5". The blink starts on the tick where s is exactly 180.
			long currentMis = currentDate.getTime() - mPaidTime.getTime();
			int s = (int) (mConsultTotalTime - (currentMis / 1000l));// 剩余时间秒数
			if(s == 180){ //当剩余三分钟的时候发生动画
				animationLeftTime();
			}
			int minute = s / 60;
			// A negative s would give negative minutes and seconds, so both are clamped to 0 on
			// the final tick.
			if (minute < 0) {
				minute = 0;
			}
			int mis = s % 60;
			if (s % 60 < 0) {
				mis = 0;
			}
			mTvLeftTime.setText(minute + ":" + mis);
			// Ticks repeat every second while s is at least 0 and isOver is false. The first
			// negative s marks the consultation as over and stops the blink.
			if (s >=0 && isOver != true) {
				mHandler.sendEmptyMessageDelayed(0, 1000);
			} else if(s < 0){// 时间到，结束咨询
				isOver = true;
				mTvLeftTime.clearAnimation();
				mStatus = String.valueOf(AskAdapter.STATUS_OVER);
				setStatus();
			}
		}
	};

	
	/**
	 * 动画
	 */
	private void animationLeftTime() {
		// Alpha goes from 1 to 0.1 over 500 ms and back. With 360 repeats that is 361 runs of 0.5
		// s, about 180 s, matching the three minutes left.
		AlphaAnimation animation = new AlphaAnimation(1f, 0.1f);
		animation.setDuration(500);
		animation.setRepeatMode(Animation.REVERSE);
		animation.setRepeatCount(360);
		mTvLeftTime.startAnimation(animation);
		animation.start();
	}

	/**
	 * 滚动到底部
	 */
	private void scrollMyListViewToBottom() {
		// Posting waits until the list has laid out the rows just added, so the last index is
		// valid when it is selected.
		listView.post(new Runnable() {
			@Override
			public void run() {
				listView.setSelection(mAdapter.getCount() - 1);
			}
		});
	}

	/**
	 * 设置图片界面
	 * 
	 * @param list
	 */
	private void showAttsPic(List<MConsult> list) {
		// Removes the first record from the caller's list and uses it for the header card: its
		// date and its attachments. Only the first attachment is loaded into mIv, by putting a
		// fixed server base in front of its relative path.
		if (!list.isEmpty()) {
			MConsult consult = list.remove(0);
			mTvBegainDate.setText("发表于：" + consult.createTime);
			mAttrList.clear();
			mAttrList.addAll(consult.attsList);
			if (mAttrList == null || mAttrList.isEmpty()) {
				mIv.setVisibility(View.GONE);
			} else {
				MPicture pic = (MPicture) mAttrList.get(0);
				ImageManager.load("http://203.0.113.10:8084" + pic.path, mIv);
				setLlListVisible();
			}
		}
	}

	/**
	 * The list goes through the Intent as Serializable; the lists built in this file are
	 * ArrayLists.
	 */
	private void showPic(List<Object> attsList, int position) {
		Intent intent = new Intent(this, ActImageShow.class);
		intent.putExtra("pictureList", (Serializable) attsList);
		intent.putExtra("currentPosition", position);
		startActivity(intent);
	}

	private void setLlListVisible() {
		mLlList.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		// Clearing the shared selection keeps it out of the next screen. With isOver set and s
		// still at least 0, the next tick takes neither branch, so the countdown ends. Any playing
		// clip is released.
		super.onDestroy();
		NativeImageLoader.mSelectList.clear();
		isOver = true;
		MediaManager.release();
	}
}
