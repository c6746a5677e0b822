/*
 * Shows a frameless dialog that loads an image into a crop view, lets the user rotate it, and
 * passes the cropped bitmap to a callback when confirmed. The image path travels in the arguments
 * bundle, so it is restored after recreation. The callback is a plain field set by newInstance or
 * setCallback and cleared on detach, so a recreated instance has none until its host calls
 * setCallback again.
 */
package app.image;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.dranozo.android.phone.image_view.image_crop.CropImageView;
import com.dranozo.android.phone487.R;

/**
 * 图片裁剪
 */
public class ImageCropFragment extends DialogFragment implements View.OnClickListener {
    public CropImageView cropView;
    /**
     * Not kept in the arguments, so it is lost on recreation; onClick checks it for null.
     */
    public CropCallback callback;
    public String imgPath;


    public interface CropCallback {
        void onCropped(Bitmap bitmap);
    }

    /**
     * Only the path goes into the arguments; the callback is stored on this instance alone.
     */
    public static ImageCropFragment newInstance(String imgPath, CropCallback callback) {
        ImageCropFragment cropFragment = new ImageCropFragment();
        Bundle bundle = new Bundle();
        bundle.putString("imgPath", imgPath);
        cropFragment.setArguments(bundle);
        cropFragment.callback = callback;
        return cropFragment;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_rotat:
                // Each tap turns the image a further quarter turn, so the turns add up.
                cropView.rotate(-90);
                break;
            case R.id.img_ok:
                // The dialog is dismissed even when no callback is set.
                if (callback != null) callback.onCropped(cropView.getCroppedImage());
                dismiss();
                break;
            case R.id.tv_cancel:
                dismiss();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ImageBrowseTransitionTheme);
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            imgPath = getArguments().getString("imgPath");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_crop_fragment, container, false);
        cropView = (CropImageView) view.findViewById(R.id.cropImageView);
        view.findViewById(R.id.img_rotat).setOnClickListener(this);
        view.findViewById(R.id.img_ok).setOnClickListener(this);
        view.findViewById(R.id.tv_cancel).setOnClickListener(this);
        cropView.setImageUriAsync(Uri.parse(imgPath));
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the callback here keeps the detached fragment from holding on to its host.
        callback = null;
    }

    /**
     * Lets a host reattach itself after the fragment is recreated from saved state.
     */
    public void setCallback(CropCallback callback) {
        this.callback = callback;
    }
}
