package app.qcm.types;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.media2.QuestionTypeResources;
import res.R;

/**
 * Lists the question types in a recycler: a row is picked through its "select" view, and its
 * help view asks for the type's description.
 */
public class QcmTypeSelector {
    static final String[] TYPES = {"auto", "open", "fill_in_each_blank", "match_each_column", "enumerate_each", "put_in_order"};

    /**
     * Told of a click on a row's select or help view; true when it handled it.
     */
    public interface OnItemActionListener {
        boolean onItemAction(View v, String qcmType, int position);
    }

    final RecyclerView recyclerView;
    final Context context;
    OnItemActionListener listener;
    OnItemActionListener itemClickListener;

    public QcmTypeSelector(RecyclerView recyclerView, Context context) {
        this.recyclerView = recyclerView;
        this.context = context;
    }

    public void setOnItemActionListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * Told of a row click before the action listener; true consumes the click.
     */
    public void setItemClickListener(OnItemActionListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Fills the recycler with the types.
     */
    public void load() {
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_qcm_type, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                String type = TYPES[position];
                ((ImageView) holder.itemView.findViewById(R.id.icon)).setImageResource(QuestionTypeResources.getTypeIconRes(type));
                ((TextView) holder.itemView.findViewById(R.id.title)).setText(QuestionTypeResources.getTypeLabelFromName(context, type));
                View.OnClickListener click = v -> {
                    if (itemClickListener != null && itemClickListener.onItemAction(v, type, holder.getAdapterPosition()))
                        return;
                    if (listener != null)
                        listener.onItemAction(v, type, holder.getAdapterPosition());
                };
                holder.itemView.findViewById(R.id.select).setOnClickListener(click);
                holder.itemView.findViewById(R.id.type_description_help).setOnClickListener(click);
            }

            @Override
            public int getItemCount() {
                return TYPES.length;
            }
        });
    }

    /**
     * Lets the rows go once the selector is closed.
     */
    public void release() {
        recyclerView.setAdapter(null);
        listener = null;
        itemClickListener = null;
    }
}
