/*
 * Shows one news item. The id comes from saved state or the launching intent, the item is fetched
 * through NewsController each time the activity starts, and pending requests are cancelled on
 * stop. While loading, the media sections are hidden and the scroll view is invisible. A
 * successful load reveals the content and binds title, relative date, HTML message, an image
 * carousel or video player by item type, and an optional internal-link button; a failed load shows
 * a toast. The fullscreen flag survives recreation so video does not restart by itself after
 * fullscreen playback.
 */
package com.evvorix.loyaltyapp.news;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.android.volley.toolbox.NetworkImageView;
import com.evvorix.lastdlib.ImageCarousel;
import com.evvorix.lastdlib.PlaceholderUtils;
import com.evvorix.loyaltyapp.MenuCountItemHelper;
import com.evvorix.loyaltyapp.NavigationHelper;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.notifications.IMessagesDetailActivity;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.FullScreenVideoActivity;
import com.evvorix.stdlib.HtmlTextView;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MediaController;
import com.evvorix.stdlib.StylingUtils;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.RequestManager;

public class NewsDetailActivity extends BaseActivity implements IMessagesDetailActivity {

	public static final String NEWS_ITEM_ID_TAG = "newsItemIdTag";
	public static final String REQUEST_FULL_SCREEN_TAG = "requestFullSceenTag";
	/**
	 * Set when the user opens fullscreen playback; while true the inline video is not started
	 * automatically and its thumbnail and play icon stay visible.
	 */
	protected boolean mRequestedFullscreen;
	protected TextView mDateTextView;
	protected TextView mTitleTextView;
	protected HtmlTextView mMessageHtmlTextView;
	protected NewsController mNewsController;
	protected String mNewsItemId;
	protected Button mLinkButton;
	protected ProgressBar mProgressBar;
	protected NetworkImageView mVideoThumbImageView;
	protected VideoView mVideoView;
	protected ImageView mVideoPlayImageView;
	protected ViewGroup mVideoLayout;
	protected ViewGroup mImageLayout;
	protected ImageCarousel mImageCarousel;
	protected ScrollView mScrollView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_detail_activity);

		Toolbar toolbar = (Toolbar) this.findViewById(R.id.std_toolbar_actionbar);
		this.setSupportActionBar(toolbar);

		ActionBar ab = this.getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			StylingUtils.styleHomeAsUpIndicator(ab, this);
		}

		// Saved state takes precedence over the intent extra when it holds an id.
		if ((savedInstanceState != null) && savedInstanceState.containsKey(NEWS_ITEM_ID_TAG)) {
			mNewsItemId = savedInstanceState.getString(NEWS_ITEM_ID_TAG);
		} else {
			mNewsItemId = this.getIntent().getStringExtra(NEWS_ITEM_ID_TAG);
		}
		// Without saved state the flag keeps its default false, so a fresh launch autoplays video.
		if (savedInstanceState != null) {
			mRequestedFullscreen = savedInstanceState.getBoolean(REQUEST_FULL_SCREEN_TAG, false);
		}

		mNewsController = new NewsController(this);

		bindFields();
		setFieldsVisibilityForLoading(View.GONE);

	}
	protected TextView getDateTextView(){
		return mDateTextView;
	}
	@Override
	public void bindFields(){
		mProgressBar = (ProgressBar) findViewById(R.id.la_news_detail_progress_bar);
		mTitleTextView = (TextView) findViewById(R.id.la_news_detail_title);
		mDateTextView = (TextView) findViewById(R.id.la_news_detail_date_time);
		mMessageHtmlTextView = (HtmlTextView) findViewById(R.id.la_news_detail_message);
		mLinkButton = (Button) findViewById(R.id.la_news_detail_link_button);
		bindScrollView();
	}
	@Override
	public void bindScrollView() {
		mScrollView = (ScrollView) findViewById(R.id.la_news_detail_scroll_view);
		mVideoLayout = (ViewGroup) findViewById(R.id.la_news_detail_video_layout);
		mVideoThumbImageView = (NetworkImageView) findViewById(R.id.la_news_detail_video_thumb);
		mVideoView = (VideoView) findViewById(R.id.la_news_detail_video_container);
		mVideoPlayImageView = (ImageView) findViewById(R.id.la_news_detail_video_play);
		mImageLayout = (ViewGroup) findViewById(R.id.la_news_detail_image_layout);
		mImageCarousel = (ImageCarousel) findViewById(R.id.la_news_detail_image_carousel);
	}


	@Override
	public void setFieldsVisibilityForLoading(int v){
		mVideoLayout.setVisibility(v);
		mImageLayout.setVisibility(v);
		if (mScrollView != null) {
			// The scroll view is made invisible here whatever v is; only setVisibleAfterLoading
			// shows it again.
			mScrollView.setVisibility(View.INVISIBLE);
		}
	}
	@Override
	public void bindDateMessageValue(Object message){
		NewsModel news = (NewsModel)message;
		mDateTextView.setText(DateUtils.getRelativeTimeSpanString(news.getDateTime().getTime()*1000));
	}
	@Override
	public void setVisibleAfterLoading(){
		mProgressBar.setVisibility(View.INVISIBLE);
		mScrollView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The id is written only when known, so on recreation onCreate's containsKey check falls
		// back to the intent otherwise.
		if (mNewsItemId != null) {
			outState.putString(NEWS_ITEM_ID_TAG, mNewsItemId);
		}
		outState.putBoolean(REQUEST_FULL_SCREEN_TAG, mRequestedFullscreen);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				Intent upIntent = NavUtils.getParentActivityIntent(this);
				// When the parent screen belongs to another task, a fresh back stack is built for
				// it; otherwise the activity navigates up within the current task.
				if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
					TaskStackBuilder.create(this)
				        .addNextIntentWithParentStack(upIntent)
				        .startActivities();
				} else {
					NavUtils.navigateUpTo(this, upIntent);
				}
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	protected void onStart() {
		super.onStart();
		// Hidden again on every start because the item is reloaded below; bindNewsItem later
		// reveals only the section matching the type.
		setFieldsVisibilityForLoading(View.GONE);
		// Loading here pairs with the cancel in onStop, so coming back to the screen, including
		// from fullscreen video, fetches the item again.
		mNewsController.loadNewsItem(new LoadNewsItemListener(), mNewsItemId);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mNewsController != null) {
			// Cancelling stops a late reply from updating this activity's views after it has
			// stopped.
			mNewsController.stop();
		}
	}

	protected void bindNewsItem(final NewsModel news) {
		Utils.createGAScreenView(this, R.string.ga_news_detail_, Utils.makeGALabel(news.getTitle()));
		// read news item should be marked whether its detail page has been accessed
		MenuCountItemHelper.addReadItem(this, MenuCountItemHelper.NEWS, mNewsItemId);

		mTitleTextView.setText(news.getTitle());
		bindDateMessageValue(news);

		mMessageHtmlTextView.setHtmlFromString(news.getMessage());
		mImageLayout.setBackgroundColor(PlaceholderUtils.getPlaceholderColor(this));
		mVideoLayout.setBackgroundColor(PlaceholderUtils.getPlaceholderColor(this));
		// Types are compared case-insensitively; any type other than image or video leaves both
		// media sections as hidden by setFieldsVisibilityForLoading.
		if (news.getType().equalsIgnoreCase("image")) {
			mImageLayout.setVisibility(View.VISIBLE);
			if (news.getMediaUrlList() != null) {
				mImageCarousel.setImageList(news.getMediaUrlList());
			}
		} else if (news.getType().equalsIgnoreCase("video")) {
			mVideoLayout.setVisibility(View.VISIBLE);
			initVideoPlayer(news);
		}
		initLinkButton(news);

	}


	protected void initVideoPlayer(final NewsModel news) {

		// The first media URL is the video; if the list is empty or that URL is blank, the video
		// layout is shown but no player is set up.
		if ((news.getMediaUrlList().size() > 0) && !news.getMediaUrlList().get(0).isEmpty()) {

			mVideoThumbImageView.setVisibility(View.VISIBLE);
			mVideoPlayImageView.setVisibility(View.VISIBLE);
			// A second media URL, when present, is the thumbnail shown over the video before
			// playback.
			if (news.getMediaUrlList().size() > 1) {
				mVideoThumbImageView.setImageUrl(news.getMediaUrlList().get(1), RequestManager.getImageLoader(this));
			}
			MediaController mediaController = new MediaController(this);
			mediaController.setMediaPlayer(mVideoView);
			mediaController.setAnchorView(mVideoView);
			mediaController.setExtendedMediaPlayerControl(new MediaController.ExtendedMediaPlayerControl(){
				@Override
				public void onFullScreenPressed() {
					mRequestedFullscreen = true;
					Intent intent = new Intent(NewsDetailActivity.this, FullScreenVideoActivity.class);
					intent.putExtra("url", news.getMediaUrlList().get(0));
					// NO_HISTORY keeps the fullscreen activity out of the back stack once the user
					// leaves it.
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivity(LinkingFactory.getIntent(NewsDetailActivity.this, intent));
				
				}
				
			});
			mVideoView.setVideoPath(news.getMediaUrlList().get(0));
			mVideoView.setMediaController(mediaController);
			// After a fullscreen request the inline player is only given its path, not started;
			// the thumbnail and play icon remain as the way to start it.
			if (!mRequestedFullscreen) {
				mVideoView.start();
			} else {
				mVideoThumbImageView.setVisibility(View.VISIBLE);
				mVideoPlayImageView.setVisibility(View.VISIBLE);
			}

			mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					// When playback ends the thumbnail and play icon return so the user can
					// replay.
					mVideoThumbImageView.setVisibility(View.VISIBLE);
					mVideoPlayImageView.setVisibility(View.VISIBLE);
				}
			});

			mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mediaPlayer) {
					// Preparation hides the overlay only in the autoplay case; after a fullscreen
					// request it stays over the unstarted video.
					if (!mRequestedFullscreen) {
						mVideoThumbImageView.setVisibility(View.INVISIBLE);
						mVideoPlayImageView.setVisibility(View.INVISIBLE);
					}
				}
			});

			mVideoPlayImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The play icon starts playback whatever mRequestedFullscreen holds, hiding
					// the overlay first.
					mVideoThumbImageView.setVisibility(View.INVISIBLE);
					mVideoPlayImageView.setVisibility(View.INVISIBLE);
					mVideoView.start();
				}
			});

		}
	}

	protected void initLinkButton(final NewsModel news) {
		// The button is hidden only when the link type is empty; the link value itself is not
		// checked here.
		if (TextUtils.isEmpty(news.getInternalLinkType())) {
			mLinkButton.setVisibility(View.GONE);
		} else {
			mLinkButton.setText(R.string.la_news_detail_view);
			mLinkButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Utils.createGAEventButtonPress(NewsDetailActivity.this, R.string.ga_news_view__button, Utils.makeGALabel(news.getTitle()));
					NavigationHelper.parseInternalLink(NewsDetailActivity.this, news.getInternalLinkType(), news.getInternalLink());
				}});
		}
	}

	protected class LoadNewsItemListener implements NewsController.NewsItemListener {

		@Override
		public void onFailed(String errorString) {
			// Only the spinner is hidden; the scroll view stays invisible, so the toast is the
			// sole feedback.
			mProgressBar.setVisibility(View.INVISIBLE);
			Toast.makeText(NewsDetailActivity.this, errorString, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCompleted(NewsModel newsItem) {
			setVisibleAfterLoading();
			bindNewsItem(newsItem);
		}

	}

}
