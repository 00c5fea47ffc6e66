/*
 * Feeds a horizontal list of image URLs into RecyclerView rows, one ImageView per URL.
 * onCreateViewHolder inflates a row through createImageHolder, and onBindViewHolder passes the
 * holder to bindImage, which starts an ImageLoader for that position's URL. A tap on an image goes
 * from the holder straight to the static click listener with the holder's adapter position.
 * setClickListener must therefore be called before the first tap.
 */
package com.belvanex.xyzapp.app.modelDetail;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.webapi.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ModelImageAdapter extends RecyclerView.Adapter {
    /**
     * Static so the static nested holder can reach it; a later setClickListener on any instance
     * replaces it for all adapters.
     */
    private static ItemClickListener clickListener;
    private List<String> imageUrls;

    public ModelImageAdapter(List<String> imageUrls) {
        // A null list becomes an empty one, so getItemCount returns 0 instead of throwing.
        this.imageUrls = imageUrls != null ? imageUrls : new ArrayList<String>();
    }

    @Override
    public int getItemCount() {
        return imageUrls.size();
    }

    public ModelImageHolder createImageHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.block_model_image, parent, false);
        return new ModelImageHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindImage((ModelImageAdapter.ModelImageHolder) holder, position);
    }

    public void bindImage(ModelImageHolder imageHolder, int position){
        // Binding only hands the view and URL to a new loader; the reference is not kept.
        ImageLoader imageLoader = new ImageLoader(imageHolder.imageView, imageUrls.get(position));
    }

    public void setClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public static class ModelImageHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public ImageView imageView;

        public ModelImageHolder(View imageView) {
            super(imageView);
            this.imageView = (ImageView) imageView.findViewById(R.id.image_view);
            this.imageView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the holder's current index in the adapter at the moment of
            // the tap.
            clickListener.onItemClick(this.getAdapterPosition(), view);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        return createImageHolder(parent, viewType);
    }
    public interface ItemClickListener {
        void onItemClick(int position, View view);
    }
}
