/*
 * Builds a bottom bar of prev, next and center TextViews inflated from R.layout.footer. Their
 * setup waits for the first global layout pass, which reads the texts stored by the setters, sizes
 * the views, wires the click listeners and applies the nextAsButton weights, then unregisters
 * itself and sets layoutSet; before that, setters only store text and updateText does nothing.
 * setEcoFooter adds a second layout with a quantity stepper tied to the static
 * ProductIntroduction.qty and variantQty, plus cart and buy buttons that send logged-out users to
 * the login page.
 */
package tw.com.valreto.valreto.components;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import tw.com.valreto.valreto.Main;
import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.libs.Util;
import tw.com.valreto.valreto.models.AnimationModel;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.DimensionInfo;
import tw.com.valreto.valreto.views.photo.ProductIntroduction;

public class Footer extends LinearLayout {
	/**
	 * Callbacks for prev, next and center; each stays null until a setter with a listener runs,
	 * and until then a click only animates.
	 */
	Footer.FooterListener mListenerP = null, mListenerN = null, mListenerC = null;
	TextView prev, next, center;
	String prevText, nextText, centerText;
	/**
	 * Set true only at the end of the first global layout pass; until then prev, next and center
	 * are null.
	 */
	boolean layoutSet = false;
	/**
	 * Read only inside the global layout pass, so setNextButtonAsButton must run before the first
	 * layout for the button styling to apply.
	 */
	boolean nextAsButton = false;
	boolean onlyCenter = false;

	public Footer(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.footer, this, true);

		this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// getLayoutParams is read here, not in the constructor, because it is only set
				// once the footer has been added to a parent.
				LayoutParams p = (LayoutParams) getLayoutParams();
				p.height = DimensionInfo.layout.footerHeight;
				setLayoutParams(p);
				setBackgroundColor(getResources().getColor(R.color.colorMain));

				prev = (TextView) findViewById(R.id.footerPrev);
				next = (TextView) findViewById(R.id.footerNext);
				center = (TextView) findViewById(R.id.footerCent);

				prev.setPadding(DimensionInfo.font.footerPadding, 0, 0, 0);
				prev.setTextSize(0, DimensionInfo.font.footerFont);
				prev.setText(prevText);
				prev.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// With nextAsButton the prev view uses the icon font and gets no click
						// animation; its listener is still called.
						if (!nextAsButton) view.startAnimation(AnimationModel.ButtonClick());
						if (mListenerP != null) mListenerP.onClick();
					}
				});

				next.setPadding(0, 0, DimensionInfo.font.footerPadding, 0);
				next.setTextSize(0, DimensionInfo.font.footerFont);
				next.setText(nextText);
				next.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						view.startAnimation(AnimationModel.ButtonClick());
						if (mListenerN != null) mListenerN.onClick();
					}
				});

				center.setTextSize(0, DimensionInfo.font.footerFont);
				center.setText(centerText);
				center.setGravity(Gravity.CENTER);
				center.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						view.startAnimation(AnimationModel.ButtonClick());
						if (mListenerC != null) mListenerC.onClick();
					}
				});
				if (onlyCenter) {
					((LinearLayout.LayoutParams) prev.getLayoutParams()).weight = 0;
					((LinearLayout.LayoutParams) center.getLayoutParams()).weight = 1;
					((LinearLayout.LayoutParams) next.getLayoutParams()).weight = 0;
				}
				if (nextAsButton) {
					prev.setTypeface(AppInfo.iconFontS);
					LayoutParams pp = (LayoutParams) prev.getLayoutParams();
					// Weights 1/10, 13/20 and 5/20 add up to 1 (2/20 + 13/20 + 5/20), so prev,
					// center and next split the width in that ratio.
					pp.weight = 1f / 10;
					pp = (LayoutParams) center.getLayoutParams();
					pp.weight = 13f / 20;
					// Center text shrinks to 60% of footerFont, e.g. 50px becomes 30px.
					center.setTextSize(0, Math.round(DimensionInfo.font.footerFont * 6f / 10));
					center.setText(centerText);
					next.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background3));
					next.setTextColor(getResources().getColor(R.color.colorMain));
					pp = (LayoutParams) next.getLayoutParams();
					pp.weight = 5f / 20;
					pp.rightMargin = DimensionInfo.layout.pageWidth / 20;
					// next is made shorter than the bar, e.g. a footerHeight of 120 gives 90, with
					// a right margin of one twentieth of the page width.
					pp.height = DimensionInfo.layout.footerHeight * 3 / 4;
					next.setGravity(Gravity.CENTER);
				}
				// Unregistering makes this block run once; otherwise every later layout would
				// rebuild the click listeners and reapply the weights.
				getViewTreeObserver().removeGlobalOnLayoutListener(this);
				layoutSet = true;
			}

		});
	}

	public Footer setPrevButton(int textId, FooterListener listener) {
		setPrevButton(textId);
		mListenerP = listener;
		return this;
	}

	public Footer setPrevButton(int textId) {
		prevText = this.getContext().getString(textId);
		// Target codes for updateText: 0 is prev, 1 or 2 is next, 3 is center.
		updateText(0);
		return this;
	}

	public Footer setPrevButton(String text, FooterListener listener) {
		setPrevButton(text);
		mListenerP = listener;
		return this;
	}

	public Footer setPrevButton(String text) {
		prevText = text;
		updateText(0);
		return this;
	}

	public Footer setNextButtonAsButton(int textId, FooterListener listener) {
		setNextButton(textId);
		nextAsButton = true;
		mListenerN = listener;
		return this;
	}

	public Footer setNextButton(int textId, FooterListener listener) {
		setNextButton(textId);
		mListenerN = listener;
		return this;
	}

	public Footer setNextButton(int textId) {
		nextText = this.getContext().getString(textId);
		updateText(2);
		return this;
	}

	public Footer setNextButton(String text, FooterListener listener) {
		setNextButton(text);
		mListenerN = listener;
		return this;
	}

	public Footer setNextButton(String text) {
		nextText = text;
		updateText(2);
		return this;
	}

	public Footer setCenterButton(String text, FooterListener listener) {
		setCenterButton(text);
		// The lines below read prev, center and next directly, so this overload needs the first
		// layout pass to have run; it then gives the center view the full width.
		mListenerC = listener;
		((LinearLayout.LayoutParams) prev.getLayoutParams()).weight = 0;
		((LinearLayout.LayoutParams) center.getLayoutParams()).weight = 1;
		((LinearLayout.LayoutParams) next.getLayoutParams()).weight = 0;
		return this;
	}

	/**
	 * Sets the shared ProductIntroduction.qty and the shown quantity back to 1. Subtract is
	 * disabled to match that value; with one item or none in stock add is disabled too, so qty
	 * never passes the stock of the current variant.
	 */
	public void resetEcoQty() {
		TextView subtract_button = findViewById(R.id.footer_button_s);
		TextView addButton = findViewById(R.id.footer_button_a);
		boolean addEnabled = ProductIntroduction.variantQty > 1;

		ProductIntroduction.qty = 1;
		((EditText) findViewById(R.id.footer_edit)).setText("1");
		subtract_button.setEnabled(false);
		subtract_button.setBackgroundColor(getResources().getColor(R.color.darkGray));
		addButton.setEnabled(addEnabled);
		addButton.setBackgroundColor(getResources().getColor(addEnabled ? R.color.colorMain : R.color.darkGray));
	}

	/**
	 * Inflates the eco layout into this footer, sizes the quantity controls, and resets the
	 * quantity to 1 with resetEcoQty.
	 */
	public Footer setEcoFooter() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.eco_footer, this, true);
		setBackgroundColor(getResources().getColor(R.color.lightGray));

		TextView qty_text = findViewById(R.id.footer_text_num);
		TextView subtract_button = findViewById(R.id.footer_button_s);
		EditText qty_edit = findViewById(R.id.footer_edit);
		TextView addButton = findViewById(R.id.footer_button_a);
		TextView addToCartButton = findViewById(R.id.footer_button_cart);
		TextView purchaseButton = findViewById(R.id.footer_button_buy);

		// Both sizes scale with headerHeight, e.g. 150 gives a margin of round(20) = 20 and a
		// height of round(68.18) = 68.
		int buttonMargin = Math.round(DimensionInfo.layout.headerHeight / 7.5f);
		int buttonHeight = Math.round(DimensionInfo.layout.headerHeight / 2.2f);

		qty_text.setTextSize(0, Math.round(DimensionInfo.font.footerFont / 1.3f));
		LayoutParams lp = (LayoutParams) subtract_button.getLayoutParams();
		lp.height = buttonHeight;
		lp.rightMargin = buttonMargin;
		subtract_button.setLayoutParams(lp);
		// subtract_button and addButton now share one LayoutParams object, so they get the same
		// height and right margin.
		addButton.setLayoutParams(lp);
		lp = (LayoutParams) qty_edit.getLayoutParams();
		lp.height = buttonHeight;
		lp.rightMargin = buttonMargin;
		qty_edit.setLayoutParams(lp);
		qty_edit.setTextSize(0, Math.round(DimensionInfo.font.footerFont / 1.3f));

		resetEcoQty();
		subtract_button.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Subtract is disabled once qty reaches 1, so a click never takes it below 1.
				// Dropping to variantQty - 1 re-enables add; e.g. with a stock of 5, going from 5
				// to 4 turns add back on.
				int qty = ProductIntroduction.qty - 1;
				if (qty == 1) {
					subtract_button.setEnabled(false);
					subtract_button.setBackgroundColor(getResources().getColor(R.color.darkGray));
				}
				if (qty == ProductIntroduction.variantQty - 1) {
					addButton.setEnabled(true);
					addButton.setBackgroundColor(getResources().getColor(R.color.colorMain));
				}
				qty_edit.setText(String.valueOf(qty));
				ProductIntroduction.qty = qty;
			}
		});

		addButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Mirror of subtract: reaching variantQty disables add, and reaching 2 re-enables
				// subtract.
				int qty = ProductIntroduction.qty + 1;
				if (qty == ProductIntroduction.variantQty) {
					addButton.setEnabled(false);
					addButton.setBackgroundColor(getResources().getColor(R.color.darkGray));
				}
				if (qty == 2) {
					subtract_button.setEnabled(true);
					subtract_button.setBackgroundColor(getResources().getColor(R.color.colorMain));
				}
				qty_edit.setText(String.valueOf(qty));
				ProductIntroduction.qty = qty;
			}
		});

		qty_edit.setOnKeyListener(new EditText.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				Log.e("snake", "qty = " + ProductIntroduction.qty);
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					// Only the key-down of Enter validates, so the matching key-up does not run
					// the checks a second time.
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						String qtyText = qty_edit.getText().toString();
						// Branch order matters: empty text resets first; "-3" falls to the below-1
						// alert; text that is not a number, e.g. "abc", parses to
						// Integer.MAX_VALUE and gets the over-stock alert. Both alerts reset the
						// quantity to 1 only when their button is pressed.
						int qty = parseQty(qtyText);
						if (qtyText.equals("")) {
							resetEcoQty();
						} else if (qty < 1) {
							Alert alert = new Alert("alert").setMsg("商品數量最少為1個").setLeftButton(R.string.alert_ok, new Alert.AlertJListener() {
								@Override
								public void onClick() {
									resetEcoQty();
								}
							});
							alert.show();
						} else if (qty == 1) {
							resetEcoQty();
						} else if (qty == ProductIntroduction.variantQty) {
							subtract_button.setEnabled(true);
							subtract_button.setBackgroundColor(getResources().getColor(R.color.colorMain));
							addButton.setEnabled(false);
							addButton.setBackgroundColor(getResources().getColor(R.color.darkGray));
							ProductIntroduction.qty = qty;
						} else if (qty > ProductIntroduction.variantQty) {
							Alert alert = new Alert("alert").setMsg("數量超過商品剩餘數量").setLeftButton(R.string.alert_ok, new Alert.AlertJListener() {
								@Override
								public void onClick() {
									resetEcoQty();
								}
							});
							alert.show();
						} else {
							subtract_button.setEnabled(true);
							subtract_button.setBackgroundColor(getResources().getColor(R.color.colorMain));
							addButton.setEnabled(true);
							addButton.setBackgroundColor(getResources().getColor(R.color.colorMain));
							ProductIntroduction.qty = qty;
						}
					}
				}
				// Returning false leaves the key to the EditText's own handling.
				return false;
			}
		});

		addToCartButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("snake", "qty; " + ProductIntroduction.variantQty);
				// With no stock, both action buttons stop at a toast before any login check or
				// cart request.
				if (ProductIntroduction.variantQty <= 0) {
					Util.showToast(v, "商品已售完，請選擇其他商品");
					return;
				}
				// Login state comes from the userLogin flag in Main.localStorage. Logged-in users
				// get the spinner and addToCart(false), while purchase below passes true; others
				// are sent to LoginFormS, with nextPage recording this page.
				if (Main.localStorage.getBoolean("userLogin", false)) {
					Main.mSpinner.start();
					ProductIntroduction.addToCart(false);
				} else {
					AppInfo.nextPage = "ProductIntroduction";
					Main.navigate("LoginFormS", 1);
				}
			}
		});

		purchaseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ProductIntroduction.variantQty <= 0) {
					Util.showToast(v, "商品已售完，請選擇其他商品");
					return;
				}
				if (Main.localStorage.getBoolean("userLogin", false)) {
					Main.mSpinner.start();
					ProductIntroduction.addToCart(true);
				} else {
					AppInfo.nextPage = "ProductIntroduction";
					Main.navigate("LoginFormS", 1, false);
				}
			}
		});


		// Both action labels use footerFont / 1.5, e.g. 45px gives 30px.
		addToCartButton.setTextSize(0, Math.round(DimensionInfo.font.footerFont / 1.5f));
		purchaseButton.setTextSize(0, Math.round(DimensionInfo.font.footerFont / 1.5f));

		return this;
	}

	public Footer setCenterButton(String text) {
		centerText = text;
		updateText(3);
		return this;
	}

	/**
	 * Does nothing before the first layout pass, which applies the stored text instead. Codes
	 * other than 0 to 3 are ignored.
	 */
	public void updateText(int target) {
		if (layoutSet) {
			switch (target) {
				case 0:
					prev.setText(prevText);
					break;
				case 1:
				case 2:
					next.setText(nextText);
					break;
				case 3:
					center.setText(centerText);
					break;
			}
		}
	}

	// Text that does not fit in an int counts as more than any stock.
	private static int parseQty(String text) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return Integer.MAX_VALUE;
		}
	}

	public interface FooterListener {
		void onClick();
	}
}
