/*
 * Pages a list of ready-made Views in a vertical pager. Each page object is the View itself: it is
 * added to the container when shown and removed when destroyed, so isViewFromObject compares by
 * identity. size() gives 0 when the list is null.
 */
package com.dorvodex.arthour.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.dorvodex.arthour.view.VerticalPagerAdapter;

import java.util.List;

public class HomeVerticalPagerAdapter extends VerticalPagerAdapter {

    private List<View> datas;

    public int size() {

        if (datas != null) {
            return datas.size();
        }

        return 0;
    }

    public HomeVerticalPagerAdapter(List<View> datas) {
        this.datas = datas;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(datas.get(position));
        return datas.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        int index = position;
        // A position one past the end, with a non-empty list, removes the last view instead; e.g.
        // size 3 and position 3 removes index 2.
        if (position == datas.size() && datas.size() != 0){
            index = datas.size() - 1;
        }
        container.removeView(datas.get(index));
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
