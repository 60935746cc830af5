/*
 * Shows a web page in a full-window dialog with a title bar, back, forward and close buttons, a
 * footer with the loading URL and favicon, and a WebView. The constructor builds and wires all
 * views. setUrl must come before show, which enables JavaScript, loads that URL and animates the
 * wrapper in. The WebDialogClient callbacks then keep the title, footer and nav buttons in step
 * with each page load, and the buttons' enabled flags drive their opacity. Closing, by button or
 * by back with no history left, runs hide, which dismisses only after its animation ends.
 */
package com.smart.tools.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.smart.tools.R;

public class WebDialog {

	private final Activity activity;
	private final boolean forceFullSize;
	private LinearLayout wrapper;
	private Dialog dialog;
	private TextView title;
	private ImageButton backBtn;
	private ImageButton forwardBtn;
	private LinearLayout footer;
	private TextView footerTitle;
	private ImageView footerImage;
	private WebView webView;
	private String url;

	/*
	 * По окончании анимации кнопок вперед/назад обновляем их прозрачность
	 */
	private Animation.AnimationListener onBtnAnimationFinish = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// By now changeBtnState has already flipped the enabled flag, so the alpha set here
			// matches the new state.
			fixNavBtnsOpacity();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}
	};
	private WebDialogClient webDialogClient = new WebDialogClient() {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			footerTitle.setText(url);//визуально отобразим адрес ссылки

			footer.setVisibility(View.VISIBLE);
			// Without a favicon the image is hidden rather than left showing the last page's icon.
			if (favicon == null) {
				footerImage.setVisibility(View.GONE);
			} else {
				footerImage.setVisibility(View.VISIBLE);
				footerImage.setImageBitmap(favicon);
			}

			Animation anim_footer_show = AnimationUtils.loadAnimation(activity, R.anim.show_webview);
			if (anim_footer_show != null) {
				footer.startAnimation(anim_footer_show);
			}


			// Stays as the loading text until onPageFinished replaces it with the page title.
			title.setText(R.string.webview_loading);

			// Navigation changes the history, so back and forward are re-evaluated with animation
			// on both page start and page finish.
			fixNavBtns();
		}


		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			title.setText(view.getTitle());

			// прячем подвал с адресом с задержкой
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Runs 1500 ms after the page finishes; if the animation does not load, the
					// footer is left visible.
					Animation anim_footer_hide = AnimationUtils.loadAnimation(activity, R.anim.hide_webview);

					if (anim_footer_hide != null) {
						footer.startAnimation(anim_footer_hide);
						anim_footer_hide.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								// Set only after the fade ends, so the footer stays visible while
								// it animates out.
								footer.setVisibility(View.GONE);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}
						});
					}
				}
			}, 1500);

			fixNavBtns();
		}
	};

	public WebDialog(Activity activity, boolean forceFullSize) {
		this.activity = activity;
		this.forceFullSize = forceFullSize;
		// Everything is built here, so all view fields are set before show can run.
		build();
	}

	private void build() {
		// Order matters: the dialog must have its layout before views are found in it, and
		// fixNavBtns reads webView, so initWebview comes before it.
		initDialog();
		initHeader();
		initFooter();
		initWebview();

		// The first pass runs without animation. A fresh WebView has no history, so both buttons
		// end up disabled at 0.3 alpha.
		fixNavBtns(false);

		resizeView();
	}

	private void initDialog() {
		dialog = new Dialog(activity, R.style.WebviewDialog);
		dialog.setContentView(R.layout.webview_wrapper);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		dialog.getWindow().setWindowAnimations(R.style.DialogNoAnimation);
		// The back key cannot cancel the dialog; DialogKeyListener handles it instead.
		dialog.setCancelable(false);
		dialog.setOnKeyListener(new DialogKeyListener());

		// The wrapper is the view animated in by show and out by hide.
		wrapper = (LinearLayout) dialog.findViewById(R.id.wrapper);
	}

	private void initHeader() {
		title = (TextView) dialog.findViewById(R.id.webview_title);
		backBtn = (ImageButton) dialog.findViewById(R.id.btn_back);
		forwardBtn = (ImageButton) dialog.findViewById(R.id.btn_forward);

		//перемещаемся назад если есть куда перемещаться
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (webView.canGoBack()) {
					webView.goBack();
				}
			}
		});

		//перемещаемся вперед если есть куда перемещаться
		forwardBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (webView.canGoForward()) {
					webView.goForward();
				}
			}
		});

		//закрывалка окошка
		dialog.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});

	}

	private void initFooter() {
		footer = (LinearLayout) dialog.findViewById(R.id.webview_footer);
		footerTitle = (TextView) dialog.findViewById(R.id.webview_footer_title);
		footerImage = (ImageView) dialog.findViewById(R.id.favicon);
	}

	private void initWebview() {
		webView = (WebView) dialog.findViewById(R.id.webview);
		// Hooks the page callbacks above to this WebView.
		webView.setWebViewClient(webDialogClient);
	}

	private void resizeView() {
		// Full size only hides the drag icon here; the window already fills the screen from
		// initDialog.
		if (forceFullSize) {
			((ImageView) dialog.findViewById(R.id.dragable_icon)).setVisibility(View.GONE);
		}
	}

	/**
	 * Недоступные кнопки навигации делаем полупрозрачными
	 */
	private void fixNavBtnsOpacity() {
		// Alpha for a disabled button; enabled ones get 1.0.
		float opacity = 0.3f;

		if(backBtn.isEnabled()) {
			backBtn.setAlpha(1.0f);
		} else {
			backBtn.setAlpha(opacity);
		}

		if(forwardBtn.isEnabled()) {
			forwardBtn.setAlpha(1.0f);
		} else {
			forwardBtn.setAlpha(opacity);
		}
	}

	private void changeBtnState(ImageButton btn, boolean can, Animation anim_show, Animation anim_hide) {
		// Acts only on a change. An enabled button told it cannot navigate is disabled and faded
		// out, while one already disabled is left alone, so no animation repeats.
		if(can) {
			if(!btn.isEnabled()) {
				btn.setEnabled(true);
				btn.startAnimation(anim_show);
			}
		} else {
			if(btn.isEnabled()) {
				btn.setEnabled(false);
				btn.startAnimation(anim_hide);
			}
		}
	}

	/**
	 * Прячем или показываем кнопки навигации.
	 * в зависимости от возможности назад или вперед.
	 */
	private void fixNavBtns() {
		fixNavBtns(true);
	}

	/**
	 * Без анимации это только в первый раз)
	 */
	private void fixNavBtns(boolean animate) {
		boolean canGoBack = webView.canGoBack();
		boolean canGoForward = webView.canGoForward();

		if(animate) {
			Animation anim_show = AnimationUtils.loadAnimation(activity, R.anim.btn_fade_in);
			Animation anim_hide = AnimationUtils.loadAnimation(activity, R.anim.btn_fade_out);
			// If either animation fails to load, control falls through to the direct, unanimated
			// update below.
			if (anim_show == null || anim_hide == null) {
				animate = false;
			} else {
				anim_show.setAnimationListener(onBtnAnimationFinish);
				anim_hide.setAnimationListener(onBtnAnimationFinish);

				changeBtnState(backBtn, canGoBack, anim_show, anim_hide);
				changeBtnState(forwardBtn, canGoForward, anim_show, anim_hide);
			}
		}

		if(!animate) {
			// Sets both flags at once and applies opacity right away, since no animation end will
			// do it.
			backBtn.setEnabled(canGoBack);
			forwardBtn.setEnabled(canGoForward);

			//визуально
			fixNavBtnsOpacity();
		}

	}

	public void setUrl(String url) {
		// Only stored; the page is loaded when show runs.
		this.url = url;
	}

	/**
	 * Показать диалог и загрузить страницу
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void show() {
		//разрешаем выполнение JavaScript
		webView.getSettings().setJavaScriptEnabled(true);
		// Loaded each time show runs, using the URL from setUrl.
		webView.loadUrl(this.url);
		dialog.show();

		//это обычная анимация появления обертки
		Animation anim = AnimationUtils.loadAnimation(activity, R.anim.show_webview);
		if (anim != null) {
			wrapper.startAnimation(anim);
		}
	}

	/**
	 * Спрятать диалог
	 */
	public void hide() {
		//это обычная анимация скрытия обертки, после нее закрываем диалог
		Animation anim = AnimationUtils.loadAnimation(activity, R.anim.hide_webview);
		// Dismissal waits until the wrapper's hide animation ends, so the dialog stays up while it
		// animates out.
		if (anim != null) {
			wrapper.startAnimation(anim);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					dialog.dismiss();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
		}
	}

	/**
	 * слушатель кнопок) для отслеживания кнопки назад
	 */
	private class DialogKeyListener implements DialogInterface.OnKeyListener {
			@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Acts on key-down only, so one press moves back a single page. With no history left
			// the dialog hides instead. Back is consumed; every other key goes on to the page.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (webView.canGoBack()) {
						webView.goBack();
					} else {
						hide();
					}
				}
			}
			return keyCode == KeyEvent.KEYCODE_BACK;
		}
	}
}
