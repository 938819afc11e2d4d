/*
 * A WebView that sets itself up for JavaScript, storage and zoom. It routes browser callbacks to
 * pluggable hooks held in package-private fields: preload, redirect, overrideUrl, picker,
 * permissionRequester and downloadListener. A null hook falls back to default WebView behaviour.
 * Page events (progress, preload, request, load, loaded) go through emit to an optional Emitter,
 * so an owner can listen without subclassing. Requests that AdHosts flags get an empty body before
 * any hook sees them.
 */
package cn.torsara.we_uni;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.torsara.we.tools.ITool;

import java.io.ByteArrayInputStream;
import java.util.LinkedList;
import java.util.List;

public class Q2gWebview extends WebView {
	private Emitter emitter;
	/**
	 * Returns a script for the page URL, which runs when a page starts loading; null or empty runs
	 * nothing.
	 */
	ValueGetter<String, String> preload;
	/**
	 * Returns a replacement response for a request URL; null lets the request load normally.
	 */
	ValueGetter<String, WebResourceResponse> redirect;
	/**
	 * Returns null to let navigation go ahead, an empty string to cancel it, or another URL to
	 * load instead.
	 */
	ValueGetter<String, String> overrideUrl;
	Picker picker;
	PermissionRequester permissionRequester;

	DownloadListener downloadListener;
	WebChromeClient webChromeClient = new WebChromeClient() {
		@Override
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
			// Returning true means the picker now owns filePathCallback and must invoke it; false
			// tells WebView that no chooser is shown.
			if (picker != null) {
				picker.pick(filePathCallback, fileChooserParams);
				return true;
			}
			return false;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			emit("progress", newProgress);
		}

		@Override
		public void onReceivedIcon(WebView view, Bitmap icon) {
			super.onReceivedIcon(view, icon);
		}

		@Override
		public void onGeolocationPermissionsHidePrompt() {
			super.onGeolocationPermissionsHidePrompt();
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// Location is requested as ACCESS_FINE_LOCATION. A null answer counts as denied, and
			// the grant is not retained (last argument false).
			if (permissionRequester != null) {
				permissionRequester.onRequest(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
						allow -> callback.invoke(origin, allow != null && allow, false));
			} else {
				callback.invoke(origin, false, false);
			}
			super.onGeolocationPermissionsShowPrompt(origin, callback);
		}

		@Override
		public void onPermissionRequest(PermissionRequest request) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				final String[] resources = request.getResources();
				List<String> rs = new LinkedList<>();
				// WebView resource names for camera and microphone are mapped to Android
				// permission names; other resources pass through unchanged.
				for (String r : resources) {
					if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) {
						r = Manifest.permission.CAMERA;
					} else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) {
						r = Manifest.permission.RECORD_AUDIO;
					}
					rs.add(r);
				}
				if (permissionRequester != null) {
					permissionRequester.onRequest(rs.toArray(new String[]{}), new ValueCallback<Boolean>() {
						@Override
						public void onReceiveValue(Boolean aBoolean) {
							if (aBoolean != null && aBoolean) {
								// The original WebView resource names are granted, not the mapped
								// permission names.
								request.grant(resources);
							} else {
								request.deny();
							}
						}
					});
				}
			}
		}

		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			// Hands back this same WebView as the target of the new window, so the popup loads in
			// place.
			WebView.WebViewTransport webViewTransport = (WebView.WebViewTransport) resultMsg.obj;
			webViewTransport.setWebView(view);
			resultMsg.sendToTarget();
			return true;
		}
	};
	WebViewClient webViewClient = new WebViewClient() {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Emitted before any override check, so the owner sees every navigation, including
			// cancelled ones.
			emit("preload", url);
			if (overrideUrl != null) {
				String data = overrideUrl.get(url);
				if (data != null) {
					// An empty string cancels without loading anything; in both cases returning
					// true stops WebView from loading url itself.
					if (!data.isEmpty()) {
						view.loadUrl(data);
					}
					return true;
				}
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			// Blocked requests get an empty response and are not emitted as "request" events.
			if (AdHosts.isAd(getContext(), url)) {
				return new WebResourceResponse("plain/text", "UTF-8", new ByteArrayInputStream(new byte[]{}));
			}
			emit("request", url);
			if (redirect != null) {
				WebResourceResponse response = redirect.get(url);
				if (response != null) {
					return response;
				}
			}
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			emit("load", url);
			if (preload != null) {
				String data = preload.get(url);
				// The script runs at page start; on versions before KITKAT it is skipped.
				if (!TextUtils.isEmpty(data)) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						view.evaluateJavascript(data, null);
					}
				}
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Takes a snapshot of the view after load and reports its top-left pixel as the
			// "loaded" colour, with the alpha byte forced to opaque. For example, 0x00336699
			// becomes 0xff336699. If no snapshot is returned, no event is sent.
			Bitmap bitmap = ITool.getBitmapFromView(Q2gWebview.this);
			if (bitmap != null) {
				int color = 0xff000000 | bitmap.getPixel(0, 0);
				emit("loaded", color);
				// Recycled right after reading, so the snapshot's pixel memory is freed at once.
				bitmap.recycle();
			}
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Any SSL error cancels the load, and no event reports it.
			handler.cancel();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	};

	public Q2gWebview(final Context context) {
		super(context);
		WebSettings webSettings = this.getSettings();
		// 设置支持缩放
		webSettings.setSupportZoom(true);
		// 缩放至屏幕大小
		webSettings.setLoadWithOverviewMode(true);
		// 自适应屏幕
		webSettings.setUseWideViewPort(true);
		// 允许访问文件
		webSettings.setAllowFileAccess(true);
		// 设置HTML内容文本默认编码
		webSettings.setDefaultTextEncodingName("utf-8");
		// 自动加载图片资源
		webSettings.setLoadsImagesAutomatically(true);
		// 设置不会根据系统设置自动改变字体大小的变化
		webSettings.setTextZoom(100);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// 允许混合内容
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}

		webSettings.setJavaScriptEnabled(true);

		// Storage and window settings are split into helpers; both only change webSettings.
		this.saveData(webSettings);
		this.newWin(webSettings);

		this.setWebChromeClient(webChromeClient);
		this.setWebViewClient(webViewClient);

		// 下载
		this.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {
				// Without a listener, the download URL goes to the system as a VIEW intent; if no
				// app takes it, the error is only printed.
				if (downloadListener != null) {
					downloadListener.onDownloadStart(url,userAgent,contentDisposition,mimetype,contentLength);
				} else {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					try {
						context.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	public void addJavascriptInterface(JsInterface jsInterface) {
		// Pages reach the object as the global we, for example we.call("...").
		this.addJavascriptInterface(jsInterface, "we");
	}

	private void newWin(WebSettings webSettings) {
		// 不支持多窗口，允许JS自动打开窗口
		webSettings.setSupportMultipleWindows(false);
		// Scripts may call window.open without a user gesture.
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
	}

	private void saveData(WebSettings webSettings) {

		// 启用数据库
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);

		// 开启 Application Caches 功能
		webSettings.setAppCacheEnabled(true);
		// The app cache lives in the app's own cache directory.
		webSettings.setAppCachePath(getContext().getCacheDir().getAbsolutePath());
	}

	public void setEmitter(Emitter emitter) {
		this.emitter = emitter;
	}


	/**
	 * Events are dropped silently when no Emitter is set.
	 */
	public void emit(String event, Object detail) {
		if (this.emitter != null) {
			this.emitter.emit(event, detail);
		}
	}
}
