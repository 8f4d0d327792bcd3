package tw.com.valreto.valreto.components;

import android.content.Context;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import tw.com.valreto.valreto.FontManager;
import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.models.AnimationModel;
import tw.com.valreto.valreto.models.DimensionInfo;

/**
 * HEADER: 상단에 위치하는 뷰
 * 제목, 좌측(이전) 버튼, 우측(다음) 버튼 역할을 수행
 */
public class Header extends LinearLayout {
	
	public interface HeaderListener {
		void onClick();
	}

	String prevText = "";
	String titleText = "";
	String nextText = "";
	SpannableString titleTextss = null;

	TextView prev, title, next; // 좌측(prev), 가운데(title), 우측(next) 제목
	HeaderListener mListenerP = null, mListenerN = null; // 좌측, 우측 클릭 시 활성화 되는 리스너
	boolean layoutSet = false;
	boolean nextWithCart = false;

	public Header(final Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.header, this, true);

		// Setup waits for the first global layout. Until then, texts and listeners are only stored
		// in fields and applied here. After it, updateText writes them to the views directly.
		this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			@SuppressWarnings("deprecation")
			public void onGlobalLayout() {
				LayoutParams param = (LayoutParams) getLayoutParams();
				param.height = DimensionInfo.layout.headerHeight;
				setLayoutParams(param);

				setBackgroundColor(getResources().getColor(R.color.colorMain));

				prev = (TextView) findViewById(R.id.headerPrev);
				title = (TextView) findViewById(R.id.headerTitle);
				next = (TextView) findViewById(R.id.headerNext);

				prev.setPadding(DimensionInfo.font.headerPadding, 0, 0, 0);
				prev.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.headerFont);
				prev.setText(prevText);
				prev.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						v.startAnimation(AnimationModel.ButtonClick());

						// The listener is read at click time, so it may be set or replaced after
						// layout.
						if(mListenerP != null) {
							mListenerP.onClick();
						}
					}
				});

				title.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.headerFont);
				// A spanned title wins over the plain one at first layout, and setTitle(String)
				// does not clear titleTextss.
				if(titleTextss != null) {
					title.setText(titleTextss);
				}else {
					title.setText(titleText);
				}

				// nextWithCart is read only here. setNextCartButton must run before the first
				// layout for the cart image to get its size, margins and click handler.
				if(!nextWithCart) {
					next.setPadding(0, 0, DimensionInfo.font.headerPadding, 0);
					next.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.headerFont);
					// The icon font and the larger title size are used only when the right text
					// equals the qna string.
					if(nextText.equals(getContext().getString(R.string.qna))) {
						FontManager.markAsIconContainer(next);
						next.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.titleFont);
					}
					next.setText(nextText);
					next.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							v.startAnimation(AnimationModel.ButtonClick());

							if(mListenerN != null) {
								mListenerN.onClick();
							}
						}
					});
				}else {

					PicassoView cartImg = (PicassoView) findViewById(R.id.header_shopcart_img);
					TextView cartBadge = (TextView) findViewById(R.id.header_shopcart_badge);
					// Cart sizes derive from the navigation bar height. With naviBarHeight 100,
					// size is 50, the image margins are top 18 and right 23, and the badge is 28
					// square with margins top 10 and right 48.
					int size = Math.round(DimensionInfo.layout.naviBarHeight*0.5f);
					cartImg.setSize(size, size);
					cartImg.setSource("/android_asset/misc/header_shop_cart.png");
					FrameLayout.LayoutParams ip = (FrameLayout.LayoutParams) cartImg.getLayoutParams();
					ip.setMargins(0, Math.round(size*0.35f), Math.round(size*0.45f),0);
					cartImg.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							v.startAnimation(AnimationModel.ButtonClick());

							if(mListenerN != null) {
								mListenerN.onClick();
							}
						}
					});

					cartBadge.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.naviBarFont);
					FrameLayout.LayoutParams bp = (FrameLayout.LayoutParams) cartBadge.getLayoutParams();
					bp.height = Math.round(size*0.55f);
					bp.width = Math.round(size*0.55f);
					bp.setMargins(0, Math.round(size*0.2f), Math.round(size*0.95f), 0);
					// The badge starts hidden. A count passed to updateBadgeCount before this
					// point is hidden again here.
					cartBadge.setVisibility(View.GONE);
				}

				// Removing the listener makes this setup run once. layoutSet turns true only after
				// the views are found, so updateText never touches the view fields while they are
				// still null.
				getViewTreeObserver().removeGlobalOnLayoutListener(this);
				layoutSet = true;
			}
		});
	}

	/**
	 * 좌측 아이콘 버튼 설정 (아이콘 및 클릭 시 수행할 내용)
	 * @param prevText 아이콘 텍스트
	 * @return 헤더 반환(method chain)
	 */
	public Header setPrevButton(int prevText, HeaderListener listener) {
		setPrevButton(prevText);
		this.mListenerP = listener;

		return this;
	}

	/**
	 * 좌측 아이콘 버튼 설정 (아이콘)
	 * @param prevText 아이콘 텍스트
	 * @return 헤더 반환(method chain)
	 */
	public Header setPrevButton(int prevText) {
		this.prevText = getContext().getString(prevText);
		updateText(0);

		return this;
	}

	/**
	 * 좌측 아이콘 버튼 설정 (아이콘 및 클릭 시 수행할 내용)
	 * @param prevText 아이콘 텍스트
	 * @return 헤더 반환(method chain)
	 */
	public Header setPrevButton(String prevText, HeaderListener listener) {
		setPrevButton(prevText);
		this.mListenerP = listener;

		return this;
	}

	/**
	 * 좌측 아이콘 버튼 설정 (아이콘)
	 * @param prevText 아이콘 텍스트
	 * @return 헤더 반환(method chain)
	 */
	public Header setPrevButton(String prevText) {
		this.prevText = prevText;
		updateText(0);

		return this;
	}

	/**
	 * 우측 아이콘 버튼 설정 (아이콘 및 클릭 시 수행할 내용)
	 * @param nextText 아이콘 텍스트
	 * @return 헤더 반환(method chain)
	 */
	public Header setNextButton(int nextText, HeaderListener listener) {
		setNextButton(nextText);
		this.mListenerN = listener;

		return this;
	}

	/**
	 * 우측 아이콘 버튼 설정 (아이콘)
	 * @param nextText 아이콘 텍스트
	 * @return 헤더 반환(method chain)
	 */
	public Header setNextButton(int nextText) {
		this.nextText = getContext().getString(nextText);
		updateText(2);

		return this;
	}


	/**
	 * 우측 아이콘 버튼 설정 (아이콘 및 클릭 시 수행할 내용)
	 * @param nextText 아이콘 텍스트
	 * @return 헤더 반환(method chain)
	 */
	public Header setNextButton(String nextText, HeaderListener listener) {
		setNextButton(nextText);
		this.mListenerN = listener;

		return this;
	}

	/**
	 * 우측 아이콘 버튼 설정 (아이콘)
	 * @param nextText 아이콘 텍스트
	 * @return 헤더 반환(method chain)
	 */
	public Header setNextButton(String nextText) {
		this.nextText = nextText;
		updateText(2);

		return this;
	}

	/**
	 * Shows the cart image and routes right-side clicks to listener. Call this before the first
	 * layout.
	 */
	public Header setNextCartButton(HeaderListener listener) {
		PicassoView cartImg = (PicassoView) findViewById(R.id.header_shopcart_img);
		cartImg.setVisibility(View.VISIBLE);
		this.nextWithCart = true;
		this.mListenerN = listener;

		return this;
	}

	/**
	 * 타이틀 설정
	 * @param title 타이틀
	 * @return 헤더 반환(method chain)
	 */
	public Header setTitle(int title) {
		this.titleText = getContext().getString(title);
		updateText(1);

		return this;
	}

	/**
	 * 타이틀 설정
	 * @param title 타이틀
	 * @return 헤더 반환(method chain)
	 */
	public Header setTitle(String title) {
		this.titleText = title;
		updateText(1);

		return this;
	}

	public Header setTitle(String title, SpannableString titleTextss) {
		this.titleText = title;
		this.titleTextss = titleTextss;
		// Before layout only the fields change, and the spanned text is shown at first layout.
		if(layoutSet)
			this.title.setText(titleTextss);

		return this;
	}

	/**
	 * 타이틀 문자열 업데이트
	 * @param type 업데이트할 뷰(0: 좌측 버튼, 1: 타이틀, 2: 우측 버튼)
	 */
	public void updateText(int type) {
		if(layoutSet) {
			switch(type) {
				case 0:
					prev.setText(prevText);
					break;
				case 1:
					title.setText(titleText);
					break;
				case 2:
					next.setText(nextText);
					break;
			}
		}
	}

	/**
	 * Zero or negative counts leave the badge as it is and never hide it.
	 */
	public void updateBadgeCount(int count) {
		TextView badge = (TextView) findViewById(R.id.header_shopcart_badge);

		if(count>0) {
			badge.setVisibility(View.VISIBLE);
			badge.setText(String.valueOf(count));
		}
	}
}
