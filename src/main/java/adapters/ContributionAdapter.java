/*
 * Shows a list of Contribution items as rows with the author's name, an optional percentage and
 * the author's photo. onBindViewHolder casts the recycled holder and hands it to bindContribution,
 * which fills the row through ContributionViewHolder.bind and then attaches a click listener to
 * the action view. Photos go through one ImageLoader, taken lazily from DataManager unless
 * setImageLoader supplied one, and each load is given the adapter's image listener, which may be
 * null.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrozo.qcm.entities.Contribution;

import app.resources3.LayoutIds;
import app.resources3.StringIds;
import app.resources3.StringResources;
import app.resources3.StyleIds;

import data.DataManager;

import java.util.List;

import utils.StringUtils;

import images.ImageLoader;

public class ContributionAdapter extends base.ItemAdapter {
    int layoutId = StyleIds.itemContribution;
    ContributionClickListener clickListener;
    private ImageLoader.ImageLoadListener imageListener;

    ImageLoader imageLoader;

    public ContributionAdapter(List items) {
        super(items);
    }

    public ImageLoader getImageLoader() {
        // Lazy: the first call with no loader set takes DataManager's default and keeps it, so a
        // loader given later through setImageLoader only affects rows bound after that.
        if (imageLoader == null) imageLoader = DataManager.getDefaultImageLoader();
        return imageLoader;
    }

    /**
     * Reads the item as a Contribution, so every item in the list must be one or the cast throws.
     */
    public void bindContribution(final ContributionViewHolder holder, final int position) {
        final Contribution contribution = (Contribution) this.getItem(position);
        holder.bind(contribution);
        // A new listener is set on every bind, so the captured contribution always matches the
        // item now shown by this recycled holder; its position is read at click time.
        holder.actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener the click is dropped; getAdapterPosition can be
                // RecyclerView.NO_POSITION while the row is being updated.
                if (clickListener != null)
                    clickListener.onItemClick(view, contribution, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public ContributionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new ContributionViewHolder(v);
    }

    public void setImageListener(ImageLoader.ImageLoadListener imageListener) {
        this.imageListener = imageListener;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindContribution((ContributionViewHolder) holder, position);
    }

    public void setClickListener(ContributionClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public class ContributionViewHolder extends RecyclerView.ViewHolder {
        TextView authorView;
        TextView percentView;
        View actionView;
        ImageView photoView;

        public ContributionViewHolder(View itemView) {
            super(itemView);
            authorView = (TextView) itemView.findViewById(StringIds.textViewName);
            percentView = (TextView) itemView.findViewById(StringIds.textViewPercentage);
            actionView = itemView.findViewById(StringIds.layoutAction);
            photoView = itemView.findViewById(StringIds.imageViewPhoto);
        }

        public boolean bind(Contribution contribution) {
            authorView.setText(contribution.getAuthor().getDisplayName());
            // Percentage rules: 0 hides the label, -1 or lower shows the unknown text, and any
            // other value shows the label, a space, the number and a percent sign, so 42 gives
            // "<label> 42%".
            if (contribution.getPercentage() == 0) {
                percentView.setVisibility(View.GONE);
            } else {
                if (contribution.getPercentage() <= -1) {
                    percentView.setVisibility(View.VISIBLE);
                    percentView.setText(percentView.getContext().getString(StringResources.percentageUnknown));
                } else {
                    percentView.setVisibility(View.VISIBLE);
                    percentView.setText(percentView.getContext().getString(StringResources.percentageLabel) + " " + contribution.getPercentage() + "%");
                }

            }

            // An empty photo URI sets the default avatar directly, which also replaces any photo
            // left from the holder's previous item.
            if (StringUtils.isEmpty(contribution.getAuthor().photoUri)) {
                photoView.setImageResource(LayoutIds.icAvatarDefault);
            } else {
                getImageLoader().load(contribution.getAuthor().photoUri, photoView, getImageListener(ContributionAdapter.this));
            }

            return false;
        }
    }


    public interface ContributionClickListener {
        void onItemClick(View view, Contribution contribution, int pos);
    }

    /**
     * Returns the listener set through setImageListener, or null when none was set.
     */
    private static ImageLoader.ImageLoadListener getImageListener(ContributionAdapter adapter) {
        return adapter.imageListener;
    }

}
