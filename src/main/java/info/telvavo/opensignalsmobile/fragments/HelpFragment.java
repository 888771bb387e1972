/*
 * Shows the help options as a tappable list, with the chosen option's content in a detail
 * container beside it. initFragment finds the list and builds a new adapter over the items from
 * HelpItemContentManager. The adapter keeps every holder it binds, so a tap can recolour all of
 * them, highlight the tapped row and swap in that item's fragment with the item's option stored
 * under HelpFragmentElementBase.HELP_OPTION. The first time position 0 is bound, the adapter taps
 * it itself, so a detail shows without any user input.
 */
package info.telvavo.opensignalsmobile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import info.telvavo.opensignalsmobile.R;
import info.telvavo.opensignalsmobile.fragments.base.FragmentBase;
import info.telvavo.opensignalsmobile.fragments.help.HelpFragmentElementBase;
import info.telvavo.opensignalsmobile.fragments.help.items.HelpItem;
import info.telvavo.opensignalsmobile.fragments.help.items.HelpItemContentManager;
import info.telvavo.opensignalsmobile.views.TabView;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment representing the list of help options.
 */
public class HelpFragment extends FragmentBase {

	private RecyclerView recyclerView;
	/**
	 * A new adapter is assigned here each time updateRecyclerView runs.
	 */
	private ReportRecyclerViewAdapter reportRecyclerViewAdapter;

	/**
	 * Empty constructor of the fragment.
	 */
	public HelpFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_help, container, false);
		initFragment(view);
		return view;
	}

	@Override
	public void initFragment(View parent) {
		super.initFragment(parent);
		recyclerView = parent.findViewById(R.id.item_list);
		updateRecyclerView();
	}

	//setup the help options
	private void setupRecyclerView(RecyclerView recyclerView) {
		reportRecyclerViewAdapter = new ReportRecyclerViewAdapter(HelpItemContentManager.getItems());
		recyclerView.setAdapter(reportRecyclerViewAdapter);
	}

	/**
	 * The adapter is rebuilt first, so updateActiveFragment always runs on the new adapter, whose
	 * lastViewClicked is null until it binds position 0 or a row is tapped.
	 */
	private void updateRecyclerView() {
		setupRecyclerView(recyclerView);
		reportRecyclerViewAdapter.updateActiveFragment();
	}

	public class ReportRecyclerViewAdapter
			extends RecyclerView.Adapter<ReportRecyclerViewAdapter.ViewHolder> {

		/**
		 * Holds the same list object passed to the constructor, so removeItem changes that list in
		 * place.
		 */
		private final List<HelpItem> values;
		/**
		 * Makes the automatic tap happen only on the first bind of position 0, so rebinding that
		 * row later does not replace the detail again.
		 */
		private boolean adapterReady = false;
		private ViewHolder lastViewClicked;
		/**
		 * Compared by reference in onBindViewHolder to decide which row gets the highlight
		 * colours.
		 */
		private HelpItem selectedItem;
		/**
		 * A holder is added on every bind, so one that is rebound appears more than once, and the
		 * tap handler recolours each entry.
		 */
		private List<ViewHolder> viewHolders = new ArrayList<>();

		public ReportRecyclerViewAdapter(List<HelpItem> items) {
			values = items;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent,
											 int viewType) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.fragment_help_item_list_content, parent, false);
			return new ViewHolder(view);
		}

		@Override
		public void onBindViewHolder(final ViewHolder holder, int position) {
			viewHolders.add(holder);

			if (position == 0) {
				lastViewClicked = holder;
			}

			holder.item = values.get(position);
			holder.contentView.setText(values.get(position).getName());
			// A recycled holder keeps the colours of the item it showed before, so they are set
			// for this item.
			holder.tabView.setColor(getResources().getColor(holder.item == selectedItem ? R.color.fragment_color : R.color.colorPrimary));
			holder.contentView.setTextColor(getResources().getColor(holder.item == selectedItem ? R.color.colorPrimary : R.color.primaryBackground));

			holder.view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Resetting every kept holder before highlighting this one leaves only this
					// row marked, and each tap gives the fragment a fresh Bundle before it
					// replaces item_detail_container.
					lastViewClicked = holder;
					selectedItem = holder.item;
					for (ViewHolder aViewHolder : viewHolders) {
						aViewHolder.tabView.setColor(getResources().getColor(R.color.colorPrimary));
						aViewHolder.contentView.setTextColor(getResources().getColor(R.color.primaryBackground));
					}
					holder.tabView.setColor(getResources().getColor(R.color.fragment_color));
					holder.contentView.setTextColor(getResources().getColor(R.color.colorPrimary));
					Fragment helpFragment = holder.item.getFragment();
					Bundle arguments = new Bundle();
					arguments.putSerializable(HelpFragmentElementBase.HELP_OPTION, holder.item.getOption());
					helpFragment.setArguments(arguments);
					getActivity().getSupportFragmentManager().beginTransaction()
							.replace(R.id.item_detail_container, helpFragment)
							.commit();

				}
			});

			//trigger first help option
			if (!adapterReady && position == 0) {
				holder.view.performClick();
				adapterReady = true;
			}
		}

		@Override
		public int getItemCount() {
			return values.size();
		}

		public void removeItem(int index) {
			// An index at or past the size is ignored; after a removal the whole list is rebound,
			// adding its holders to viewHolders again.
			if (index < values.size()) {
				values.remove(index);
				notifyDataSetChanged();
			}
		}

		/**
		 * If an option has already been bound, activates the first option again.
		 */
		public void updateActiveFragment() {
			// lastViewClicked only shows that some row was bound or tapped; the click goes to the
			// holder that was bound first.
			if (lastViewClicked != null) {
				viewHolders.get(0).view.performClick();
			}
		}

		public class ViewHolder extends RecyclerView.ViewHolder {
			public final View view;
			public final TabView tabView;
			public final TextView contentView;
			public HelpItem item;

			public ViewHolder(View view) {
				super(view);
				this.view = view;
				tabView = view.findViewById(R.id.tab_view);
				contentView = view.findViewById(R.id.content);
			}
		}
	}
}
