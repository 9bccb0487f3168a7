package com.zenrirex.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.List;

/**
 * You can add elements to this adapter with addSection(Object) and addItem(Object)
 * and the adapter will automatically keep track of the positions of all elements.
 * <p>
 * Prerequisites:
 * define the views for the element items with getItemView(int, View, ViewGroup, int, I)
 * define the views for the section items with getSectionView(int, View, ViewGroup, int, H)
 *
 * Optional:
 * make section items and ordinary items different types (e.g. to enable different onclick options)
 * set sectionViewType and itemViewType
 *
 * @see getPositionForSection
 *
 * @param <I> The type of the element/item elements
 * @param <H> The type of the section/heading elements
 */
public abstract class SectionedListAdapter<I, H> extends BaseAdapter implements SectionIndexer {

	/**
	 * Define the types of the different view types
	 */
	public int sectionViewType = 0, itemViewType = 1;
    private boolean sectionsDisabled=false;
	/**
	 * the list of the underlying items
	 */
	private List<I> items = new ArrayList<I>();
	/**
	 * the list of the sections in their corresponding order
	 */
	private ArrayList<H> sections = new ArrayList<H>();
	/**
	 * the list of the positions of all sections
	 */
	private ArrayList<Integer> sectionPositions = new ArrayList<Integer>();
	
	
	@Override
	public final int getCount() {
		// Sections occupy rows of their own, so both lists count toward the total.
		return items.size() + sections.size();
	}
	/**
	 * this is a helper method to correctly add an item to this adapter
	 * @param item
	 */
    public void addItem(I item) {
        items.add(item);
    }
    /**
     * Subtracts the section rows before position. Example: sections at 0 and 3, position 5 gives
     * item index 3.
     */
    public int toItemIndex(int position){
    	//Remove all sections from the position
    	int section_count=0;
        for (Integer sectionPosition : sectionPositions) {
            if (sectionPosition < position){
            	section_count++;
            }
        }
        return position-section_count;
    }
    @Override
    public I getItem(int position){
        // Section rows have no item, so this returns null for them.
        return getItemViewType(position)==sectionViewType ? null : items.get(toItemIndex(position));
    }
	/**
	 * this is a helper method to correctly add an section to this adapter.
	 * You should insert the section exactly between the elements of this and the next section.
	 * @param section
	 */
    public void addSection(H section) {
        sections.add(section);
        // The new section takes the last row, so call order fixes the layout. Example: two items
        // then a section puts it at 2. Items added later follow it.
        sectionPositions.add(getCount() - 1);
    }
    
	@Override
	public int getViewTypeCount() {
		// ListView requires view types below this count, so sectionViewType and itemViewType must
		// be distinct values in 0..1.
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		return sectionPositions.contains(position) ? sectionViewType : itemViewType;
	}
	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		int section_count=0;
        if (getItemViewType(position)==sectionViewType){
            int section = sectionPositions.indexOf(position);
            return getSectionView(position, convertView, parent, section, sections.get(section));
        } else {
            int item_position = position;
            for (Integer sectionPosition : sectionPositions) {
                if (sectionPosition < position){
                    section_count++;
                }
            }
            item_position-=section_count;
            return getItemView(position, convertView, parent, item_position,
                    items.get(item_position));
        }
	}

    @Override
    public boolean isEnabled(int position) {
        // Section rows are not clickable unless sectionsDisabled is true.
        if (sectionsDisabled || !sectionPositions.contains(position) ){
            return super.isEnabled(position);
        } else {
            return false;
        }
    }


    @Override
	public int getPositionForSection(int sectionIndex) {
		return sectionPositions.size() > sectionIndex ? sectionPositions.get(sectionIndex) : sectionPositions.size();
	}
	
	@Override
	public int getSectionForPosition(int position) {
        int section = 0;
        if (sectionPositions.contains(position)){
            section = sectionPositions.indexOf(position);
        } else {
            for (int i = 0; i < sectionPositions.size(); i++) {
                section = sectionPositions.get(i) < position && sectionPositions
                        .get(i) > section ? i : section;
            }
        }
	    return section;
	}
	
	@Override
	public Object[] getSections() {
	    return sections.toArray();
	}

    /**
	 * Returns the view corresponding to a normal item
	 * 
	 * @param position
	 *            The absolute position of the element, including sections
	 * @param convertView
	 *            a recycled view
	 * @param parent
	 *            the parent view of this adapter
	 * @return the view of this position
	 */
	public abstract View getItemView(int position, View convertView, ViewGroup parent, int itemPosition, I item);

	/**
	 * Returns the view corresponding to a section item
	 * 
	 * @param position
	 *            The absolute position of the element, including sections
	 * @param convertView
	 *            a recycled view
	 * @param parent
	 *            the parent view of this adapter
	 * @return the view of this section
	 */
	public abstract View getSectionView(int position, View convertView, ViewGroup parent, int sectionPosition,
	        H section);

    @Override
    public long getItemId(int position) {
        // Ids are row positions, so an item's id changes when rows are inserted before it.
        return position;
    }
}
