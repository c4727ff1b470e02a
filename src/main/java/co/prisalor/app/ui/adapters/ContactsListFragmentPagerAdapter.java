/*
 * Serves a list of contact-list fragments as pager pages, each with the title stored at the same
 * index. addFragment appends to both lists together, which keeps them the same length, and
 * setTitleAt can only replace a title that already exists.
 */
package co.prisalor.app.ui.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import co.prisalor.app.ui.fragments.ContactsListFragment;

import java.util.ArrayList;
import java.util.List;

public class ContactsListFragmentPagerAdapter extends FragmentPagerAdapter {

    private final List<ContactsListFragment> fragments = new ArrayList<ContactsListFragment>();
    private final List<String> pageTitle = new ArrayList<String>();

    public ContactsListFragmentPagerAdapter(final FragmentManager fm) {
        super(fm);
    }

    public void addFragment(ContactsListFragment fragment, String title) {
        this.fragments.add(fragment);
        this.pageTitle.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return getTitleAt(position);
    }

    public String getTitleAt(final int position) {
        return this.pageTitle.get(position);
    }

    public void setTitleAt(final int position, final String title) { this.pageTitle.set(position, title);
    }

    @Override
    public long getItemId(int position) {
        // The fragment's list type serves as the item id, which FragmentPagerAdapter uses to find
        // a fragment already created for a page.
        return ((ContactsListFragment) getItem(position)).getListType();
    }
}
