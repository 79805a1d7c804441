/*
 * Hosts the sharing area: a web view driven by a sharing view controller, plus a toolbar of four
 * image buttons. onCreateView builds the browser and creates the controller around its web view.
 * It then installs a WebViewClient, subscribes to sharing events, blanks the page and builds the
 * toolbar. onViewCreated navigates to the most appropriate view. Highlighting is exclusive: each
 * button click and each sharingIconSelected event first sets all four images to inactive, then
 * activates one. The toolbar buttons are wired up only when the "ILPBase.config.sharing" setting
 * is true; otherwise all four are hidden.
 */
package ch.miretec.ilp.android.detailview.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventBroker;
import ch.miretec.ilp.android.base.event.EventHandler;
import ch.miretec.ilp.android.base.extensions.AndroidWebViewAdapter;
import ch.miretec.ilp.android.base.fragments.AbstractBrowserViewFragment;
import ch.miretec.ilp.android.base.helper.AndroidViewHelper;
import ch.miretec.ilp.android.detailview.R;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.ex.SystemException;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIWebViewSharing;
import ch.miretec.ilp.base.fo.UIWebViewSharingImpl;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.sh.ILPSharingViewController;
import ch.miretec.ilp.vc.webv2.ILPAbstractWebV2ViewController;

public class SharingViewFragment extends AbstractBrowserViewFragment {

	private static ILogger logger = ILPLogManager.getLogger(SharingViewFragment.class);
		
	/**
	 * The buttons stay null until createToolbar runs, so the configure methods check for null
	 * before use.
	 */
	private ImageButton cloudButton;
	private ImageButton groupAdminButton;
	private ImageButton groupMemberButton;
	private ImageButton transactionButton;
	/**
	 * Created in onCreateView; onViewCreated, the click listeners and the event handler all call
	 * it.
	 */
	private ILPSharingViewController sharingViewController;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.view = inflater.inflate(getLayoutResourceId(), container, false);
		WebView webView = (WebView)view.findViewById(R.id.webViewContent);
		createBrowser(webView);
		
		// Created after createBrowser so that getWebView returns the adapter built for this view.
		sharingViewController = ILPViewRegistry.instance().getViewControllerFactory().createSharingViewController(getWebView(), this);
		// Routes URL overrides, request interception and SSL errors through this fragment.
		addLocationListener(webView);
		
		hookToEvents();
		addContextMenu(view, webView);
		configureForCurrentModel();
		// Blanks the page until onViewCreated chooses what to show.
		getWebView().setText("", true);
		createToolbar();
		ILPBaseRegistry.instance().getViewHelper().setParentView(view.findViewById(R.id.notice_view));
		return view;
	}

	protected int getLayoutResourceId() {
		return R.layout.sharing_view;
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Runs after onCreateView returns, when the controller already exists.
		sharingViewController.navigateToMostAppropriateView();
	}

	protected void hookToEvents() {	
		class MyEventHandler implements EventHandler {
			public void handleEvent(Event event) {
				if (event.getTopic() == null) {
					return;
				}
				// Changes only the images and does not navigate. It expects an item property, and
				// an unrecognised value leaves all four buttons inactive.
				if (event.getTopic().equals("sharingIconSelected")) {
					String item = (String) event.getProperty("item");
					deselectItems();
					if (item.equals("cloud")) {
						configureCloudButtonImage(true);
					} else if (item.equals("groupAdmin")) {
						configureGroupAdminButtonImage(true);
					} else if (item.equals("groupMember")) {
						configureGroupMemberButtonImage(true);
					} else if (item.equals("transactions")) {
						configureTransactionButtonImage(true);
					}
									
				}
				// Reset ends handling here; the other topics are separate checks, but each topic
				// matches only one of them.
				if (event.getTopic().equals("sharingResetViewContent")) {
					resetViewContent();
					return;
				}
				
				if (event.getTopic().equals("sharingNavigateToCloud")) {
					sharingViewController.navigateToCloudView();
				}
				// Content shared from a book (note, own page, scenario) opens the prepared transaction.
				if (event.getTopic().equals("sharingNavigateToPrepareTransaction")) {
					// Switches the app to the sharing area first, so the controller navigates
					// inside a visible view.
					ILPViewRegistry.instance().getViewMediator().navigateToSharing();
					sharingViewController.navigateToPreparedTransactions();
				}
			}						
		}
			
		EventHandler handler = new MyEventHandler();
			
		if (eventBroker != null) {
			eventBroker.subscribe("sharingIconSelected", handler);
			eventBroker.subscribe("sharingResetViewContent", handler);
			eventBroker.subscribe("sharingNavigateToCloud", handler);
			eventBroker.subscribe("sharingNavigateToPrepareTransaction", handler);
		} else {
			logger.warn("Event broker null. Could not subscribe to events. Maybe a dangling object.");
		}
	}

	protected void createToolbar() {
		transactionButton = (ImageButton)view.findViewById(R.id.transactionsBtn);
		groupAdminButton = (ImageButton)view.findViewById(R.id.groupAdminBtn);
		groupMemberButton = (ImageButton)view.findViewById(R.id.groupMemberBtn);
		cloudButton = (ImageButton)view.findViewById(R.id.cloudBtn);
		// Cloud starts inactive; its listener is attached whatever the config flag says.
		configureCloudButtonImage(false);		
		cloudButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				deselectItems();
				configureCloudButtonImage(true);
				sharingViewController.navigateToCloudView();				
			}
		});
		
		// The flag defaults to false when unset, which hides all four buttons, the cloud button
		// included.
		boolean shouldSharing = ApplicationConfig.instance().getBoolean("ILPBase.config.sharing", false);
		if (shouldSharing) {
			// When sharing is enabled, transactions is the initially highlighted button and the
			// other three start inactive.
			configureTransactionButtonImage(true);
			transactionButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					deselectItems();
					configureTransactionButtonImage(true);
					sharingViewController.navigateToTransactionOverview();									
				}
			});
			
			configureGroupAdminButtonImage(false);
			groupAdminButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					deselectItems();
					configureGroupAdminButtonImage(true);
					sharingViewController.navigateToOwnedGroupsView();
				}
			});
			
			configureGroupMemberButtonImage(false);
			groupMemberButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					deselectItems();
					configureGroupMemberButtonImage(true);
					sharingViewController.navigateToJoinedGroupsView();
				}
			});
		} else {
			transactionButton.setVisibility(View.GONE);
			groupAdminButton.setVisibility(View.GONE);
			groupMemberButton.setVisibility(View.GONE);
			cloudButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Each configure method loads both bitmaps on every call and shows the one matching isActive;
	 * before createToolbar it does nothing.
	 */
	private void configureTransactionButtonImage(boolean isActive) {
		if (transactionButton != null) {
			Bitmap activeImage = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/sharing/transactions_active.png").getObject();
			Bitmap inactiveImage = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/sharing/transactions_inactive.png").getObject();
			Bitmap imageAtStateIsActive = isActive ? activeImage : inactiveImage;
			transactionButton.setImageBitmap(imageAtStateIsActive);
		}
	}

	private void configureGroupAdminButtonImage(boolean isActive) {
		if (groupAdminButton != null) {
			Bitmap activeImage = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/sharing/group_admin_active.png").getObject();
			Bitmap inactiveImage = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/sharing/group_admin_inactive.png").getObject();
			Bitmap imageAtStateIsActive = isActive ? activeImage : inactiveImage;
			groupAdminButton.setImageBitmap(imageAtStateIsActive);
		}
	}

	private void configureGroupMemberButtonImage(boolean isActive) {
		if (groupMemberButton != null) {
			Bitmap activeImage = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/sharing/group_member_active.png").getObject();
			Bitmap inactiveImage = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/sharing/group_member_inactive.png").getObject();
			Bitmap imageAtStateIsActive = isActive ? activeImage : inactiveImage;
			groupMemberButton.setImageBitmap(imageAtStateIsActive);
		}
	}

	private void configureCloudButtonImage(boolean isActive) {
		if (cloudButton != null) {
			Bitmap activeImage = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/sharing/cloud_active.png").getObject();
			Bitmap inactiveImage = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/sharing/cloud_inactive.png").getObject();
			Bitmap imageAtStateIsActive = isActive ? activeImage : inactiveImage;
			cloudButton.setImageBitmap(imageAtStateIsActive);
		}
	}

	/**
	 * Every selection path calls this first, so at most one button ends up highlighted.
	 */
	private void deselectItems() {
		configureTransactionButtonImage(false);
		configureGroupAdminButtonImage(false);
		configureGroupMemberButtonImage(false);
		configureCloudButtonImage(false);		
	}

	/**
	 * Repeats the initial navigation done in onViewCreated.
	 */
	private void resetViewContent() {
		logger.info("Sharing reset view content");
		sharingViewController.navigateToMostAppropriateView();
	}

	@Override
	public UIWebViewSharing getWebView() {
		// The cast holds because createWebViewAdapter builds a UIWebViewSharingImpl.
		return (UIWebViewSharing)super.getWebView();
	}

	@Override
	protected void webViewDidFinishLoad() throws SystemException {
		super.webViewDidFinishLoad();
	}

	protected boolean shouldConfirmHandleApplicationUrl() {
		return false;
	}

	@Override
	protected UIWebViewSharing createWebViewAdapter(WebView webView, Activity activity, EventBroker eventBroker) {
		// Note that getActivity() is passed here rather than the activity parameter.
		return new UIWebViewSharingImpl(new AndroidWebViewAdapter(webView, getActivity(), eventBroker));
	}

	protected void addLocationListener(WebView webView) {
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return handleOverrideUrlLoading(view, url);
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				return handleShouldInterceptRequest(view, url);
			}
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				((AndroidViewHelper) ILPBaseRegistry.instance().getViewHelper()).handleOnReceivedSslError(view, handler, error);
			}
		});
	}

	protected boolean doShouldStartLoadWithRequest(NSURLRequest request) {
		// Every load decision is delegated to the sharing controller, with a null navigation type.
		return sharingViewController.webView_shouldStartLoadWithRequest_navigationType(getWebView(), request, null);
	}

	public ILPAbstractWebV2ViewController getViewController() {
		return sharingViewController;
	}

	/**
	 * These view hooks do nothing here, and close always reports false.
	 */
	public void changeDelegateSize() {
	}

	protected void configureForCurrentModel() {
	}

	public void displayAnnotationPopoverViewForNote(ILPNote note, boolean isTOCMandatory) {
	}

	public void disableToolbar() {
	}

	public void enableToolbar() {
	}

	public boolean close() {
		return false;
	}

	
}
