package de.lanvivo.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.google.imgcache.ImageWorker;

import java.util.HashMap;

import net.zalsarix.util.TouchImageView;

/**
 * Fragment showing a full screen image
 */

public class FrgImage extends Fragment implements View.OnClickListener {
    private int iNum;
    private TouchImageView ivImage;

    /**
     * creates a new FrgImage instance with data for
     * a full screen image
     *
     * @param i - index of the image in gallery images array
     *
     * @return FrgImage-Instance
     */
    static FrgImage newInstance(int i) {
        FrgImage fragment = new FrgImage();

        // Setzt die Nummer der Bildanzeige mit in die Argumente
        Bundle args = new Bundle();
        // Passed as arguments so the index survives when the fragment is recreated.
        args.putInt("num", i);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Liest die Bildnummer aus den Argumenten
        iNum = getArguments() != null ? getArguments().getInt("num") : 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Initialisiert die View für die Anzeige des Bildes
        View v = inflater.inflate(R.layout.gallery_item, container, false);
        ImageView ivLoading = v.findViewById(R.id.loading);
        ivLoading.startAnimation(
                AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.fade_loading)
        );

        // Setzt das Bild und die View weitere daten in einem TouchImage object zur spaeteren benutzung
        ivImage = v.findViewById(R.id.image);
        ivImage.setOnClickListener(this);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Get data for current Image from ActGallery
        HashMap<String, Object> currentImage = ((ActGallery)getActivity()).getData(iNum);
        // With no image data or no URL nothing is loaded, and the loading animation keeps running.
        if (currentImage == null) {
            return;
        }
        final String url = (String)currentImage.get("img_uri");

        if (url == null) {
            return;
        }
        if (url.length() > 0) {
            ((ActGallery)getActivity()).getImageFetcher().loadImage(url, ivImage);
        }
    }

    @Override
    public void onClick (View v) {
        // show/hide the optional text for the image
        ((ActGallery)getActivity()).animateText();
    }

    @Override
    public void onDestroy () {
        super.onDestroy();

        if (ivImage != null) {
            // cancel work for not displayed image.
            ImageWorker.cancelWork(ivImage);

            ivImage.setImageDrawable(null);
        }
    }
}
