/*
 * Lets the player mark rack tiles to exchange, or pass when none are marked, in a one-row grid of
 * fixed checkable tile buttons. setTiles loads a rack after the dialog is created. Each check
 * change updates selectedTiles and relabels OK between pass and swap, and getSelectedTiles returns
 * the selection only when OK was pressed. Tiles and checked states of all buttons are saved and
 * restored with instance state.
 */
package pl.garnevio.literaxx.views.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import pl.garnevio.literaxx.R;
import pl.garnevio.literaxx.core.Player;
import pl.garnevio.literaxx.core.Tile;
import pl.garnevio.literaxx.views.TileButton;
import pl.garnevio.literaxx.views.TileDrawer;

public class SwapTilesDialog extends AlertDialog implements DialogInterface.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Tiles currently checked, in the order they were checked; onCheckedChanged is its only writer
	 * apart from the clears in setTiles and onRestoreInstanceState.
	 */
	private ArrayList<Tile> selectedTiles = new ArrayList<>(Player.TILES_COUNT);
	/**
	 * One button per rack slot, created once and reused for every rack, so each button's checked
	 * state belongs to the dialog rather than to the grid.
	 */
	TileButton buttons[] = new TileButton[Player.TILES_COUNT];

	private boolean confirmed;

    public SwapTilesDialog(Context context) {
        super(context);

		TileDrawer tileDrawer = TileDrawer.getTileDrawer(context);
		for (int i=0; i<Player.TILES_COUNT; ++i) {
			buttons[i] = new TileButton(getContext(), tileDrawer);
			buttons[i].setOnCheckedChangeListener(this);
		}

		GridView view = new GridView(context);
		view.setNumColumns(Player.TILES_COUNT);
		view.setAdapter(new ButtonsListAdapter());

		// Two density-independent pixels converted to device pixels, for example 3 at a density of
		// 1.5, used for column gaps and side padding.
		int spacing =  Math.round(context.getResources().getDisplayMetrics().density * 2);
		view.setHorizontalSpacing(spacing);
		view.setPadding(spacing, 0, spacing, 0);

        setView(view);

        setTitle(context.getString(R.string.swap_tiles_dialog_title));
        setButton(BUTTON_POSITIVE, context.getString(R.string.ok), this);
        setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), this);
    }

    /**
     * Call only after the dialog has been created, since getButton is used, and pass at most seven
     * tiles. The list is cleared first, so the unchecking below finds nothing to remove. Buttons
     * beyond a shorter rack are unchecked and hidden, so no tile of an earlier rack can be marked.
     */
    public void setTiles(List<Tile> tiles) {
		selectedTiles.clear();
		confirmed = false;
		getButton(BUTTON_POSITIVE).setText(getContext().getString(R.string.action_pass));
    	for (int i=0; i<tiles.size(); ++i) {
    		buttons[i].setTile(tiles.get(i));
    		buttons[i].setChecked(false);
    		buttons[i].setVisibility(View.VISIBLE);
			buttons[i].invalidate();
    	}
    	for (int i=tiles.size(); i<Player.TILES_COUNT; ++i) {
    		buttons[i].setChecked(false);
    		buttons[i].setVisibility(View.INVISIBLE);
    	}
    }
    public List<Tile> getSelectedTiles() {
    	// Null means the dialog was cancelled, while an empty list after OK means pass; the live
    	// list is returned.
    	return confirmed ? selectedTiles : null;
    }

    @Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_POSITIVE) {
			confirmed = true;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Tile tile = ((TileButton)buttonView).getTile();
		if (isChecked) {
			selectedTiles.add(tile);
		} else {
			// Removes the first equal tile, so the list length still matches the number of checked
			// buttons.
			selectedTiles.remove(tile);
		}
		// For example checking two tiles labels OK as swap, and unchecking both turns it back to
		// pass.
		int swapOrPass = selectedTiles.isEmpty() ? R.string.action_pass : R.string.action_swap;
		getButton(BUTTON_POSITIVE).setText(getContext().getString(swapOrPass));
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle bundle = super.onSaveInstanceState();
		// Hidden buttons are saved too, with whatever tile they last held.
		boolean[] checked = new boolean[Player.TILES_COUNT];
		Tile[] tiles = new Tile[Player.TILES_COUNT];
    	for (int i=0; i<Player.TILES_COUNT; ++i) {
    		tiles[i] = buttons[i].getTile();    			
    		checked[i] = buttons[i].isChecked();
    	}
    	bundle.putSerializable("tiles", tiles);
		bundle.putBooleanArray("checked", checked);
		return bundle;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
    	// The selection is emptied before the saved checked states are reapplied to the buttons.
    	selectedTiles.clear();
		boolean[] checked = (boolean[]) savedInstanceState.getSerializable("checked");
    	Object[] tiles = (Object[]) savedInstanceState.getSerializable("tiles");
    	for (int i=0; i<Player.TILES_COUNT; ++i) {
    		buttons[i].setTile((Tile) tiles[i]);
    		buttons[i].setChecked(checked[i]);
    	}
	}

	class ButtonsListAdapter extends BaseAdapter {
		@Override
        public int getCount() {
			return buttons.length;
		}
		@Override
        public Object getItem(int position) {
			return null;
		}
		@Override
        public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Ignores convertView and hands back the same button for each position, so the grid
			// always shows these fixed instances.
			return buttons[position];
		}
	}


}
