/*
 * Displays a PDF file as a scrolling column of page images under a title bar whose icon closes the
 * screen. show() records the file path and title and adds the fragment to fragment_container with
 * a back-stack entry. onCreateView then renders the pages one after another with the platform
 * PdfRenderer, scaling each to the screen width or height while keeping its aspect ratio.
 * Rendering needs Lollipop or later and an existing file, and a failure keeps whatever pages were
 * rendered before it. MainActivity's action bar is hidden from onActivityCreated until onDestroy.
 */
package omms.com.hamoride;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.graphics.pdf.PdfRenderer.Page;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import omms.com.hamoride.utils.LogUtils;
import omms.com.hamoride.view.ProgressView;

public class PDFViewFragment extends BaseFragment {
	/**
	 * Serves as log tag, fragment tag and back-stack name, so dismiss() can find the fragment that
	 * show() added.
	 */
	public static final String TAG = PDFViewFragment.class.getSimpleName();
	private ProgressView progress = null;

	private TextView titleView;
	private ImageButton iconButton;
	private ScrollView scrollView;

	/**
	 * Set by show() and read by onCreateView, so show() has to run before the view is built.
	 */
	private String pdfFileName;
	private String titleName;

	public static PDFViewFragment newInstance() {
		PDFViewFragment newFragment = new PDFViewFragment();
		return newFragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Hides MainActivity's action bar while the viewer is up; onDestroy shows it again. The
		// cast assumes the host is MainActivity.
		LogUtils.d(TAG, "onActivityCreated()");

		((MainActivity) getActivity()).hideActionBar(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogUtils.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPause() {
		LogUtils.d(TAG, "onPause()");
		super.onPause();
	}

	@Override
	public void onResume() {
		LogUtils.d(TAG, "onResume()");
		super.onResume();
	}

	@Override
	public void onDestroy() {
		LogUtils.d(TAG, "onDestroy()");
		super.onDestroy();

		((MainActivity) getActivity()).hideActionBar(false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtils.d(TAG, "onActivityResult()");
	}

	/**
	 * Creates the dialog once and reuses it. The first call sizes its window to the full screen
	 * and clears FLAG_DIM_BEHIND so the content behind is not darkened. setCancelable(false) stops
	 * the back key from closing it, so only dismissProgress() ends it.
	 */
	@Override
	public void showProgress() {
		if (progress != null) {
			progress.show();
			progress.setCancelable(false);
		} else {
			progress = new ProgressView(getActivity());
			progress.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT);
			progress.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

			progress.show();
			progress.setCancelable(false);
		}
	}

	@Override
	public void dismissProgress() {
		// Does nothing if showProgress() never ran.
		if (progress != null) {
			progress.dismiss();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		LogUtils.d(TAG, "onHiddenChanged(" + hidden + ")");
		super.onHiddenChanged(hidden);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogUtils.d(TAG, "onCreateView()");
		View view = inflater.inflate(R.layout.pdf_view_fragment, container, false);

		titleView = (TextView) view.findViewById(R.id.title);
		titleView.setText(titleName);

		iconButton = (ImageButton) view.findViewById(R.id.icon);
		iconButton.setOnClickListener(iconButtonClickListener);

		scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
		// Resets the vertical scroll to the top and keeps the horizontal offset.
		scrollView.scrollTo(scrollView.getScrollX(), 0);

		// White vertical column that collects one ImageView per page; the finally block makes it
		// the scroll view's only child.
		LinearLayout scrollBaseLayout = new LinearLayout(getActivity());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		scrollBaseLayout.setLayoutParams(params);
		scrollBaseLayout.setOrientation(LinearLayout.VERTICAL);
		scrollBaseLayout.setBackgroundColor(Color.WHITE);

		try {
			// PdfRenderer exists only from Lollipop on. On older systems, or when the file is
			// missing, the column stays empty and the screen shows only a white area.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				File file = new File(pdfFileName);
				if (file.exists()) {
					ParcelFileDescriptor desc = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
					PdfRenderer renderer = new PdfRenderer(desc);
					Display display = getActivity().getWindowManager().getDefaultDisplay();
					Point size = new Point();
					display.getSize(size);
					// getSize gives the whole display; taking off the title bar's current height
					// leaves room for it when a page is fitted by height.
					size.y = size.y - titleView.getHeight();
					for (int i = 0; i < renderer.getPageCount(); i++) {
						Page page = renderer.openPage(i);

						LinearLayout.LayoutParams imagelayoutParams = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						imagelayoutParams.gravity = Gravity.CENTER;
						ImageView image = new ImageView(getActivity());
						image.setLayoutParams(imagelayoutParams);
						// fit the page into the display area keeping its aspect ratio
						int displayWidth = size.x;
						int displayHeight = size.y;
						float pdfWidth = page.getWidth();
						float pdfHeight = page.getHeight();
						// With a 1080x1920 area and a 612x792 page, widthRatio is about 1.765 and
						// heightRatio about 2.424, so width wins and the height becomes ceil(792 ×
						// 1.765) = 1398. In a 1920x1080 area heightRatio wins and the width
						// becomes ceil(612 × 1.364) = 835.
						float widthRatio = displayWidth / pdfWidth;
						float heightRatio = displayHeight / pdfHeight;
						if (widthRatio <= heightRatio) {
							displayHeight = (int) Math.ceil(pdfHeight * widthRatio);
						} else {
							displayWidth = (int) Math.ceil(pdfWidth * heightRatio);
						}
						// ARGB_8888 takes 4 bytes per pixel, so the 1080x1398 example is about 6
						// MB. Every page's bitmap stays referenced by its ImageView, so a long file
						// can run out of memory; the pages rendered until then are shown.
						Bitmap bitmap = Bitmap.createBitmap(displayWidth, displayHeight, Bitmap.Config.ARGB_8888);
						// The destination rect spans the whole bitmap, and with a null transform
						// the renderer scales the page to fill that rect.
						page.render(bitmap, new Rect(0, 0, displayWidth, displayHeight), null,
								Page.RENDER_MODE_FOR_DISPLAY);
						image.setImageBitmap(bitmap);
						scrollBaseLayout.addView(image);
						// PdfRenderer allows only one open page at a time, so each page has to be
						// closed before the next openPage call.
						page.close();
					}
					renderer.close();
					desc.close();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// Also catches the NullPointerException from new File(null) when show() was never
			// called; like the other branches it only prints the trace.
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			// OutOfMemoryError is an Error, not an Exception, so it needs its own branch; pages
			// added before it stay in the column.
			e.printStackTrace();
		} finally {
			// Runs on success and after every caught failure, so the scroll view always receives
			// the column, whether it is full or partial.
			scrollView.addView(scrollBaseLayout);
		}
		return view;
	}

	/**
	 * Both fields are stored before the commit because onCreateView reads them. commit() only
	 * schedules the transaction, so the view is built later, and the back-stack entry lets the
	 * back key or dismiss() remove it.
	 */
	public void show(Activity activity, String pdfFileName, String stationName) {
		this.pdfFileName = pdfFileName;
		this.titleName = stationName;

		FragmentManager fm = activity.getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		ft.add(R.id.fragment_container, this, TAG);
		ft.setTransition(FragmentTransaction.TRANSIT_NONE);

		ft.addToBackStack(TAG);
		ft.commit();
	}

	/**
	 * popBackStack removes the topmost back-stack entry, which is this fragment only while its
	 * transaction is still on top.
	 */
	public void dismiss() {
		FragmentManager fm = getActivity().getFragmentManager();
		if (fm.findFragmentByTag(TAG) != null) {
			fm.popBackStack();
		}
	}

	/**
	 * Clicking the title bar icon closes the viewer.
	 */
	private OnClickListener iconButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			dismiss();
		}
	};
}
