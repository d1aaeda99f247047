package app.ar3;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.example.bim_inspector.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Adapter of the layer tree. groups holds every row of the hierarchy in tree order (a parent
 * before its children); rows holds the rows shown, those whose ancestors are all expanded.
 * hiddenLayers and isolatedLayers are element indices (isolatedLayers null = no isolation).
 */
public final class LayerListAdapter extends RecyclerView.Adapter<LayerViewHolder> {

    /** Receives a tap on a row's isolate button. */
    public interface RowListener {
        void onRowClick(ElementLayerRow row);
    }

    /** Picks the visible rows out of a full row list. */
    public final class RowBuilder {
        public List<ElementLayerRow> build(List<ElementLayerRow> all) {
            // A row is shown when every proper prefix of its path is expanded. Tree order lets
            // each row reuse the answer for its parent.
            Set<List<String>> shownParents = new HashSet<>();
            Set<List<String>> withChildren = new HashSet<>();
            ArrayList<ElementLayerRow> visible = new ArrayList<>();
            for (ElementLayerRow row : all) {
                List<String> path = row.path;
                List<String> parent = path.size() > 1 ? new ArrayList<>(path.subList(0, path.size() - 1)) : null;
                if (parent != null) {
                    withChildren.add(parent);
                }
                boolean shown = parent == null || (shownParents.contains(parent) && expanded.contains(parent));
                if (shown) {
                    visible.add(row);
                    shownParents.add(new ArrayList<>(path));
                }
            }
            parentPaths = withChildren;
            return visible;
        }
    }

    public List<ElementLayerRow> groups;
    public List<ElementLayerRow> rows;
    public Set hiddenLayers;
    public Set isolatedLayers;
    public final Map<String, List<Integer>> colors;
    public final Set<List<String>> expanded;
    public final RowBuilder rowBuilder = new RowBuilder();
    public final RowListener rowListener;
    /** (row, hide): hides or shows the row's elements. */
    public final Function2<ElementLayerRow, Boolean, Unit> onVisibilityToggled;
    /** (row, expand): expands or collapses the row. */
    public final Function2<ElementLayerRow, Boolean, Unit> onExpandToggled;
    /** Paths of rows that have child rows; rebuilt with rows. */
    Set<List<String>> parentPaths = Collections.emptySet();

    public LayerListAdapter(List hierarchy, Set hidden, Map<String, List<Integer>> colors,
                            Function2 ownAction, Function2 subtreeAction, Set expandedPaths,
                            Function1 expandListener, Function1 selectionListener) {
        this.groups = hierarchy;
        this.hiddenLayers = hidden;
        this.colors = colors;
        this.expanded = new LinkedHashSet<>();
        for (Object path : expandedPaths) {
            if (path instanceof List) {
                this.expanded.add(new ArrayList<>((List<String>) path));
            }
        }
        this.rowListener = selectionListener::invoke;
        // An expanded row with children of its own only toggles its own elements, because its
        // children show their own toggles; otherwise the whole branch is toggled.
        this.onVisibilityToggled = (row, hide) -> {
            boolean ownOnly = isExpanded(row) && parentPaths.contains(row.path) && !row.own.isEmpty();
            (ownOnly ? ownAction : subtreeAction).invoke(row, hide);
            return Unit.INSTANCE;
        };
        this.onExpandToggled = (row, expand) -> {
            List<String> path = new ArrayList<>((List<String>) row.path);
            boolean changed = expand ? expanded.add(path) : expanded.remove(path);
            if (changed) {
                rows = rowBuilder.build(groups);
                notifyDataSetChanged();
                expandListener.invoke(new LinkedHashSet<>(expanded));
            }
            return Unit.INSTANCE;
        };
        this.rows = rowBuilder.build(hierarchy);
    }

    public static void toggleGroup(LayerListAdapter adapter, ElementLayerRow row) {
        adapter.onExpandToggled.invoke(row, !adapter.isExpanded(row));
    }

    public static void selectRow(LayerListAdapter adapter, ElementLayerRow row) {
        adapter.rowListener.onRowClick(row);
    }

    boolean isExpanded(ElementLayerRow row) {
        return expanded.contains(row.path);
    }

    /** The elements the hide button of row acts on, as onVisibilityToggled chooses them. */
    private Set targetOf(ElementLayerRow row) {
        boolean ownOnly = isExpanded(row) && parentPaths.contains(row.path) && !row.own.isEmpty();
        return ownOnly ? row.own : row.subtree;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public LayerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_layer, parent, false);
        return new LayerViewHolder(this, view);
    }

    @Override
    public void onBindViewHolder(LayerViewHolder holder, int position) {
        ElementLayerRow row = rows.get(position);
        List<String> path = row.path;
        float density = holder.itemView.getResources().getDisplayMetrics().density;
        int depth = path.size() - 1;
        holder.itemView.setPaddingRelative((int) (depth * 16 * density), holder.itemView.getPaddingTop(),
                holder.itemView.getPaddingEnd(), holder.itemView.getPaddingBottom());

        boolean expandedRow = isExpanded(row);
        if (holder.nameView != null) {
            holder.nameView.setText(path.isEmpty() ? "" : path.get(path.size() - 1));
        }
        if (holder.expandButton != null) {
            boolean hasChildren = parentPaths.contains(path);
            holder.expandButton.setVisibility(hasChildren ? View.VISIBLE : View.INVISIBLE);
            holder.expandButton.setRotation(expandedRow ? 90f : 0f);
            holder.expandButton.setOnClickListener(new ActionClickListener4(this, row, 0));
        }
        if (holder.colorView != null) {
            holder.colorView.setColors(colorsOf(path));
        }

        // Hidden when every element the button acts on is hidden.
        Set target = targetOf(row);
        boolean hidden = !target.isEmpty() && hiddenLayers != null && hiddenLayers.containsAll(target);
        if (holder.hideButton != null) {
            holder.hideButton.setActivated(hidden);
            holder.hideButton.setAlpha(hidden ? 0.45f : 1f);
            holder.hideButton.setOnClickListener(new ClickHandler(this, row, hidden));
        }
        Set isolated = isolatedLayers;
        if (holder.isolateButton != null) {
            boolean isolatedRow = isolated != null && isolated.equals(row.subtree);
            holder.isolateButton.setActivated(isolatedRow);
            holder.isolateButton.setAlpha(isolatedRow ? 1f : 0.6f);
            holder.isolateButton.setVisibility(row.subtree.isEmpty() ? View.INVISIBLE : View.VISIBLE);
            holder.isolateButton.setOnClickListener(new ActionClickListener4(this, row, 1));
        }
        // Rows outside the isolation, or fully hidden, are dimmed.
        boolean outside = isolated != null && Collections.disjoint(isolated, row.subtree);
        if (holder.nameView != null) {
            holder.nameView.setAlpha(hidden || outside ? 0.45f : 1f);
        }
        holder.itemView.setOnClickListener(new ClickHandler(row, this, expandedRow));
    }

    /** Swatch colours of the nearest path segment that names a layer. */
    private List<Integer> colorsOf(List<String> path) {
        for (int i = path.size() - 1; i >= 0; i--) {
            List<Integer> found = colors.get(path.get(i));
            if (found != null) {
                return found;
            }
        }
        return Collections.emptyList();
    }
}
