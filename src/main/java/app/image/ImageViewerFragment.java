/*
 * Shows a full-screen dialog that pages through image files in the attachment directory and offers
 * rotate, crop, draw, delete, share and save actions on the current page. onCreateView builds the
 * uris list from a delimited path string, and the pager, adapter, counter and actions then index
 * that list by the pager's current item. Rotating, cropping or painting overwrites the file at the
 * current uri, updates the page's PhotoView in place and notifies the listener. The bottom bar and
 * counter are hidden or shown as the image is zoomed or dragged. After recreation, the crop and
 * paint child dialogs are found by tag and get this fragment back as their callback.
 */
package app.image;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.share.ShareHelper;
import app.ui.BitmapRotator;

import com.dranozo.android.phone.annex.AnnexUtil;
import com.dranozo.android.phone.image_view.HackyViewPager;
import com.dranozo.android.phone.paint.PaintFragment;
import com.dranozo.android.phone.utils.AppUtils;
import com.dranozo.android.phone.utils.DragFrameLayout;
import com.dranozo.android.phone487.R;
import com.github.chrisbanes.photoview.PhotoView;

import androidx.viewpager.widget.PagerAdapter;
import com.github.chrisbanes.photoview.OnScaleChangedListener;
import com.github.chrisbanes.photoview.OnViewDragListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片展示
 */
public class ImageViewerFragment extends DialogFragment implements
		View.OnClickListener, ImageCropFragment.CropCallback,
		PaintFragment.PaintListener, DragFrameLayout.DragListener {

	/**
	 * Holds file names relative to the attachment directory, joined with "#%#".
	 */
	public String imgsPath;
	/**
	 * Picks the first page to show. loadUris adds it to the list if it is missing, so it always
	 * has a page.
	 */
	public Uri startUri;
	/**
	 * Every page, the counter and each action read this list by the pager's current item, so it
	 * must stay in step with the adapter.
	 */
	public List<Uri> uris;
	public HackyViewPager pager;
	public PopupWindow moreMenu;
	public View bottomBar;
	public ImagePagerAdapter adapter;
	/**
	 * Set by newInstance and cleared in onDetach; each use checks it for null.
	 */
	public ImageActionListener listener;
	public TextView counterText;

	public interface ImageActionListener {
		void onImageDel(Uri uri);

		void onImageEdited(Uri uri);
	}

	public static ImageViewerFragment newInstance(String imgsPath,
			String startUri, ImageActionListener imgEditListener) {
		ImageViewerFragment imageViewerFragment = new ImageViewerFragment();
		Bundle bundle = new Bundle();
		bundle.putString("imgsPath", imgsPath);
		bundle.putString("startImgPath", startUri);
		imageViewerFragment.setArguments(bundle);
		imageViewerFragment.listener = imgEditListener;
		return imageViewerFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ImageBrowseTransitionTheme);
		if (getArguments() != null) {
			imgsPath = getArguments().getString("imgsPath");
			// Only the file name of the given path is kept and joined to the attachment directory,
			// so it compares equal to the uris that loadUris builds the same way.
			startUri = Uri.parse(AnnexUtil.getAnnexDir(getContext())
					+ AnnexUtil
							.getFileName(getArguments().getString("startImgPath")));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The drag layout replaces this colour through onBackgroundColorChanged while a drag is in
		// progress.
		getDialog().getWindow().getDecorView()
				.setBackgroundColor(Color.BLACK);
		View view = inflater.inflate(R.layout.image_view_fragment, container,
				false);
		DragFrameLayout dflyMain = (DragFrameLayout) view.findViewById(R.id.fly_main);
		dflyMain.setListener(this);
		
		// Must run before setAdapter, because getCount reads uris.
		loadUris();
		pager = (HackyViewPager) view.findViewById(R.id.view_pager);
		adapter = new ImagePagerAdapter();
		pager.setAdapter(adapter);
		counterText = (TextView) view.findViewById(R.id.tv_title);
		bottomBar = view.findViewById(R.id.ly_bottom);
		view.findViewById(R.id.img_del).setOnClickListener(this);
		view.findViewById(R.id.img_draw).setOnClickListener(this);
		view.findViewById(R.id.img_edit).setOnClickListener(this);
		view.findViewById(R.id.img_rotat).setOnClickListener(this);
		view.findViewById(R.id.img_more).setOnClickListener(this);
		view.findViewById(R.id.img_cancel).setOnClickListener(this);
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Converts the zero-based position to the counter's one-based number.
				updateCounter(position + 1);
				// Turning to a new page always brings the bars back.
				onShadowChanged(true);
			}
		});
		// Cannot be -1 here, because loadUris appended startUri if it was missing, which makes it
		// the last page.
		int index = indexOf(startUri);
		pager.setCurrentItem(index, false);
		updateCounter(index + 1);

		// Child dialogs restored by the fragment manager have lost their callback fields, so they
		// are looked up by the tags used in editImage and drawImage.
		if (savedInstanceState != null) {
			Fragment cropFrag = getFragmentManager().findFragmentByTag(
					"imageScopFrag");
			if (cropFrag != null)
				((ImageCropFragment) cropFrag).setCallback(this);
			Fragment paintFrag = getFragmentManager().findFragmentByTag("paintFragment");
			if (paintFrag != null)
				((PaintFragment) paintFrag).setListener(this);
		}

		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_rotat:
			rotateImage();
			break;
		case R.id.img_edit:
			editImage();
			break;
		case R.id.img_draw:
			drawImage();
			break;
		case R.id.img_del:
			del();
			break;

		case R.id.ly_share:
			share();
			break;
		case R.id.ly_download:
			saveImage();
			break;

		case R.id.img_more:
			showMoreMenu();
			break;
		case R.id.img_cancel:
			dismiss();
			break;
		}

	}

	public final void rotateImage() {
		Uri uri = uris.get(pager.getCurrentItem());
		if (uri == null)
			return;
		File file = new File(uri.getPath());
		if (!file.exists())
			return;
		try {
			Bitmap bitmap = BitmapFactory.decodeFile(uri.getPath());
			// The rotated bitmap is written back over the same file, so the change is permanent.
			Bitmap result = new BitmapRotator().rotateBitmap(bitmap, -90);
			AnnexUtil.saveBitmapAsUri(getContext(), result, uri.getPath());
			// The shown view gets the new bitmap directly rather than reloading from the uri.
			adapter.getCurrentView().setImageBitmap(result);
			if (listener != null)
				listener.onImageEdited(uri);
		} catch (Exception e) {
			// Any failure while decoding, rotating or saving ends in the saveFail toast.
			e.printStackTrace();
			Toast.makeText(getContext(), getString(R.string.saveFail),
					Toast.LENGTH_SHORT).show();
		}
	}

	public final void showMoreMenu() {
		// The popup is built once and reused; its items route back through onClick.
		if (moreMenu == null) {
			moreMenu = AppUtils.createPopupWindow(getActivity(),
					R.layout.image_view_more_menu);
			View menuView = moreMenu.getContentView();
			menuView.findViewById(R.id.ly_share).setOnClickListener(this);
			menuView.findViewById(R.id.ly_download).setOnClickListener(this);
		}
		// Anchored to the bottom right of the bottom bar and offset 200 pixels upward.
		moreMenu.showAtLocation(bottomBar, Gravity.BOTTOM | Gravity.RIGHT, 0,
				-200);
	}

	public final void updateCounter(int index) {
		// With fewer than two images the counter stays hidden; with three images on the second
		// page it reads "2/3".
		if (uris.size() < 2)
			counterText.setVisibility(View.GONE);
		else
			counterText.setText(index + "/" + uris.size());
	}

	@Override
	public void onDragClosed() {
		dismiss();
	}

	@Override
	public boolean canDrag() {
		// Drag-to-close is allowed only below 1.5x zoom, so panning a zoomed image does not close
		// the viewer.
		return adapter.getCurrentView().getScale() < 1.5;
	}

	@Override
	public void onBackgroundColorChanged(int color) {
		getDialog().getWindow().getDecorView()
				.setBackgroundColor(color);
	}

	@Override
	public void onShadowChanged(boolean visible) {
		// Views change only when the state actually flips, so the frequent calls from scale and
		// drag events do little work.
		if (visible) {
			if (bottomBar.getVisibility() == View.GONE) {
				counterText.setVisibility(View.VISIBLE);
				bottomBar.setVisibility(View.VISIBLE);
				// Refreshes the text; updateCounter hides the counter again when there is only one
				// image.
				updateCounter(pager.getCurrentItem() + 1);
			}
		} else {
			if (bottomBar.getVisibility() != View.GONE) {
				counterText.setVisibility(View.GONE);
				bottomBar.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onPaintViewFinish(Bitmap bitmap) {
		if (bitmap == null)
			return;
		Uri uri = uris.get(pager.getCurrentItem());
		if (uri == null)
			return;
		AnnexUtil.saveBitmapAsUri(getContext(), bitmap, uri.getPath());
		adapter.getCurrentView().setImageBitmap(bitmap);
		if (listener != null)
			listener.onImageEdited(uri);
	}

	@Override
	public void onCropped(Bitmap bitmap) {
		Uri uri = uris.get(pager.getCurrentItem());
		if (uri == null)
			return;
		AnnexUtil.saveBitmapAsUri(getContext(), bitmap, uri.getPath());
		adapter.getCurrentView().setImageBitmap(bitmap);
		if (listener != null)
			listener.onImageEdited(uri);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Asks for storage permission each time the dialog starts.
		AppUtils.requestStoragePermissions(getActivity());
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	/**
	 * A tap at a zoom above 1.3 or below 0.8 resets it to 1 and shows the bars; a tap near 1
	 * closes the viewer. For example, a tap at 2.0 resets the zoom, while a tap at 1.0 dismisses.
	 */
	public View.OnClickListener tapListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			PhotoView photoView = (PhotoView) v;
			double scale = photoView.getScale();
			if (scale > 1.3 || scale < 0.8) {
				photoView.setScale(1);
				onShadowChanged(true);
			} else
				dismiss();
		}
	};

	public OnScaleChangedListener scaleListener = new OnScaleChangedListener() {
		@Override
		public void onScaleChange(float scaleFactor, float focusX, float focusY) {
			// The bars stay visible only while the current page is zoomed below 1.5.
			onShadowChanged(adapter.getCurrentView().getScale() < 1.5);
		}
	};

	public class ImagePagerAdapter extends PagerAdapter {

		/**
		 * Set by setPrimaryItem; every edit action and zoom check reads this view.
		 */
		public PhotoView currentView;
		/**
		 * Number of pending getItemPosition calls that should still force their page to be
		 * rebuilt.
		 */
		public int pendingRefresh = 0;

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			PhotoView view = new PhotoView(container.getContext());
			view.setImageURI(uris.get(position));
			view.setOnClickListener(tapListener);
			view.setOnScaleChangeListener(scaleListener);
			view.setOnViewDragListener(new OnViewDragListener() {
				@Override
				public void onDrag(float dx, float dy) {
					onShadowChanged(adapter.getCurrentView().getScale() < 1.5);
				}
			});
			container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return uris.size();
		}

		public PhotoView getCurrentView() {
			return currentView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			currentView = (PhotoView) object;
		}

		@Override
		public int getItemPosition(Object object) {
			// -2 is PagerAdapter.POSITION_NONE. After a delete that leaves two images, the next
			// two calls return it, so both pages are rebuilt from the updated uris.
			if (pendingRefresh > 0) {
				pendingRefresh--;
				// page is recreated after a data change
				return -2;
			}
			return super.getItemPosition(object);
		}

		@Override
		public void notifyDataSetChanged() {
			// Set before calling super, because super asks getItemPosition about each existing
			// page.
			pendingRefresh = getCount();
			super.notifyDataSetChanged();
		}
	}

	public final void loadUris() {
		uris = new ArrayList<Uri>();
		// Empty pieces, such as from a leading or doubled delimiter, are skipped below.
		String[] paths = imgsPath.split("#%#");
		String dir = AnnexUtil.getAnnexDir(getContext());
		boolean setedStart = false;
		for (String path : paths) {
			if (path.isEmpty())
				continue;
			Uri uri = Uri.parse(dir + path);
			uris.add(uri);
			if (uri.equals(startUri))
				setedStart = true;
		}
		// A start image that is not in the list is appended at the end.
		if (!setedStart)
			uris.add(startUri);
	}

	public final int indexOf(Uri uri) {
		for (int i = 0; i < uris.size(); i++) {
			if (uris.get(i).equals(uri))
				return i;
		}
		// Matches by Uri equality; returns -1 when the uri is absent.
		return -1;
	}

	public final void share() {
		if (moreMenu != null)
			moreMenu.dismiss();
		new ShareHelper().shareAttachment(getContext(), currentPath());
	}

	public final void saveImage() {
		if (moreMenu != null)
			moreMenu.dismiss();
		boolean success = new AnnexUtil().saveImageFromUri(getContext(),
				uris.get(pager.getCurrentItem()));
		String msg;
		if (success)
			msg = getString(R.string.saveImgToPhoto);
		else
			msg = getString(R.string.saveFail);
		Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();

	}

	public final void editImage() {
		// This tag must match the lookup in onCreateView for the callback to be restored.
		ImageCropFragment cropFragment = ImageCropFragment.newInstance(
				currentPath(), this);
		cropFragment.show(getFragmentManager(), "imageScopFrag");
	}

	public final void drawImage() {
		PaintFragment paintFragment = PaintFragment.newInstance(currentPath());
		paintFragment.setListener(this);
		paintFragment.show(getFragmentManager(), "paintFragment");
	}

	public final void del() {
		new AlertDialog.Builder(getContext(), R.style.MyAlertDialog)
				.setMessage(getString(R.string.delAnnexMsg))
				.setPositiveButton(getString(R.string.confirm),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// The uri is read before removal, and the listener is told first
								// so the host can delete the file.
								Uri uri = uris.get(pager.getCurrentItem());
								if (listener != null)
									listener.onImageDel(uri);
								// Removes the first equal uri from the list.
								uris.remove(uri);
								// Deleting the last image closes the viewer; otherwise pages are
								// rebuilt and the counter follows the new current item.
								if (uris.size() < 1)
									dismiss();
								else {
									adapter.notifyDataSetChanged();
									updateCounter(pager.getCurrentItem() + 1);
								}
							}
						})
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create().show();
	}

	public final String currentPath() {
		return "file:///" + uris.get(pager.getCurrentItem()).getPath();
	}
}
