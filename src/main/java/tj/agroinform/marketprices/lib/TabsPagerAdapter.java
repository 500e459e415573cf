/*
 * Supplies the tab pages: one PriceFragment per entry in Utils.PricesMarketList, each given that
 * market's id as its "market_id" argument. The page count follows the list size and is zero when
 * the list is null.
 */
package tj.agroinform.marketprices.lib;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class TabsPagerAdapter extends FragmentPagerAdapter {
    /**
     * Overwritten by each getItem call; they only hold the most recently created page.
     */
    PriceFragment priceFragment;
    Bundle args;
    public TabsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int index) {
        if (Utils.PricesMarketList != null) {
            priceFragment = new PriceFragment();
            args = new Bundle();
            // FragmentPagerAdapter calls getItem only for positions that have no fragment yet, so
            // the list order at that moment decides which market a page shows.
            MarketModel marketModel = Utils.PricesMarketList.get(index);
            int market_id = marketModel.getId();
            args.putInt("market_id", market_id);
            priceFragment.setArguments(args);
            return priceFragment;
        }
        return null;
    }

    @Override
    public int getCount() {
        if (Utils.PricesMarketList != null ) {
            return Utils.PricesMarketList.size();
        }
        return 0;
    }
}
