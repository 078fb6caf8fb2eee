package adapter;

import android.net.Uri;
import android.widget.ImageView;

import com.quanotec.flix.Artwork;

/** A poster or logo to show in a view. */
public class ImageRequest {
    public String J;

    public ImageRequest(String url) {
        J = url;
    }

    public void y(ImageView view) {
        if (Artwork.glide(this, view)) return;
        if (J != null && !J.isEmpty()) view.setImageURI(Uri.parse(J));
    }
}
