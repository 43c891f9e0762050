/*
 * Shows a fixed legend of map and timetable symbols. Each row pairs a title and an optional
 * subtitle with one visual: a drawable, a plain colour or a whole inflated sample view. The entry
 * list is built on the first getList call, which both getItemCount and onBindViewHolder make, and
 * is cached from then on. Binding first clears everything a recycled row may still show, then
 * fills in only what the entry carries.
 */
package com.lanvoza.transport.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvoza.transport.R;
import com.lanvoza.transport.adapters.holders.SimpleViewHolder;
import com.lanvoza.transport.models.meta.LegendEntry;
import com.lanvoza.transport.util.Device;

import java.util.ArrayList;
import java.util.List;

public class LegendAdapter extends RecyclerView.Adapter<SimpleViewHolder> {

    /**
     * Null until getList builds it, and never rebuilt afterwards.
     */
    private List<LegendEntry> list;

    private Context context;

    public LegendAdapter(Context context) {
        this.context = context;
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_legend, parent, false);
        return new SimpleViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SimpleViewHolder holder, int position) {
        LegendEntry entry = getList().get(position);

        // Legend rows keep the holder's divider hidden.
        holder.getDivider().setVisibility(View.INVISIBLE);

        holder.itemView.setContentDescription(entry.contentDescription(context));

        // A recycled holder may still carry a sample view, a drawable or a background colour from
        // another entry, so all three are reset before this entry's visual is applied.
        holder.getContainer().removeAllViewsInLayout();
        holder.getImage().setImageDrawable(null);
        holder.getImage().setBackgroundColor(android.graphics.Color.TRANSPARENT);

        if (entry.getTitle() != null) {
            holder.getTitle().setText(entry.getTitle());
            holder.getTitle().setVisibility(View.VISIBLE);
        } else
            holder.getTitle().setVisibility(View.GONE);

        // With no subtitle, the view is collapsed to zero height and hidden so the row takes no
        // space for it. The WRAP_CONTENT branch restores the height for holders that were
        // collapsed earlier.
        ViewGroup.LayoutParams layoutParams = holder.getSubtitle().getLayoutParams();
        if (entry.getSubtitle() != null) {
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.getSubtitle().setLayoutParams(layoutParams);
            holder.getSubtitle().setText(entry.getSubtitle());
            holder.getSubtitle().setVisibility(View.VISIBLE);
            holder.getSubtitle().setTextColor(ContextCompat.getColor(context, R.color.text_color_primary));
        } else {
            layoutParams.height = 0;
            holder.getSubtitle().setLayoutParams(layoutParams);
            holder.getSubtitle().setVisibility(View.INVISIBLE);
        }

        // Only one visual is shown, chosen in this order: the drawable, then a non-zero colour,
        // then the sample view. A colour of 0 counts as unset.
        if (entry.getImage() != null)
            holder.getImage().setImageDrawable(entry.getImage());
        else if (entry.getColor() != 0)
            holder.getImage().setBackgroundColor(entry.getColor());
        else if (entry.getView() != null) {
            // A View can have only one parent, so the sample view is first detached from the row
            // that showed it before. The same instance therefore moves to whichever row binds it
            // last.
            if (entry.getView().getParent() != null)
                ((ViewGroup)entry.getView().getParent()).removeView(entry.getView());
            holder.getContainer().addView(entry.getView());
        }
    }

    @Override
    public int getItemCount() {
        return getList().size();
    }

    public List<LegendEntry> getList() {
        // Built on first use with the constructor's context, which supplies both the resources and
        // the layout inflater.
        if (list == null) {
            list = new ArrayList<>();

            Resources resources = context.getResources();

            list.add(new LegendEntry("Синяя стрелка", "Маршрутное ТС", ContextCompat.getDrawable(context, R.drawable.ic_mark_disabled)));
            list.add(new LegendEntry("Зелёная стрелка", "Данное ТС имеет оборудование для граждан с ограниченными возможностями", ContextCompat.getDrawable(context, R.drawable.ic_mark)));

            // The walking entry is included only if route finding is enabled when the list is
            // first built. Later changes to that setting do not alter the cached list.
            if (Device.getCurrentDevice().isRouteFinderEnabled(context)) {
                VectorDrawableCompat walkingVector = VectorDrawableCompat.create(resources, R.drawable.walking_vector, null);
                list.add(new LegendEntry("Пеший участок маршрута", "Используется для обозначения пешего участка маршрута в функции поиска проезда", walkingVector));
            }

            list.add(new LegendEntry("Зелёный фон", "Индикатор времени ТС, оборудованного приспособлениями для граждан с огранниченными возможностями", ContextCompat.getDrawable(context, R.drawable.legend_ts_indicator)));
            list.add(new LegendEntry("Дополнительная информация", "О плановом времени с данным значком имеется дополнительная информация", ContextCompat.getDrawable(context, R.drawable.ic_round_error_outline_24)));
            // Each sample entry carries a view inflated with no parent and a null subtitle, so its
            // row shows only the title and the inflated sample.
            list.add(new LegendEntry("Пример планового времени отправления ТС", null, LayoutInflater.from(context).inflate(R.layout.legend_time_view, null)));
            list.add(new LegendEntry("Пример планового времени автобуса особо большого класса вместимости", null, LayoutInflater.from(context).inflate(R.layout.legend_time_big_view, null)));
            list.add(new LegendEntry("Пример прогноза прибытия ТС", null, LayoutInflater.from(context).inflate(R.layout.legend_prediction_view, null)));
            list.add(new LegendEntry("Пример прогноза прибытия ТС, абонентский терминал которого был недоступен более 10-ти минут", null, LayoutInflater.from(context).inflate(R.layout.legend_non_precise_prediction_view, null)));
            list.add(new LegendEntry("Ближайший терминал ТТС", null, ContextCompat.getDrawable(context, R.drawable.tts_logo)));
            list.add(new LegendEntry("Терминал ТТС", null, ContextCompat.getDrawable(context, R.drawable.tts_logo)));
            list.add(new LegendEntry("Терминал ТТС временно не работает", null, ContextCompat.getDrawable(context, R.drawable.tts_off)));
        }

        return list;
    }
}
