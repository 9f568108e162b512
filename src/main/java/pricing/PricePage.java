package pricing;

import com.solrozo.qcm.monetizations.core.ProductProvider;
import com.solrozo.qcm.monetizations.core.SkuProduct;

import core.BackHandler;
import core.Page;
import ui.BaseFragment;

/**
 * A store page that shows the price of one offer: the product it provides is the offer currently
 * selected on it.
 */
public abstract class PricePage extends BaseFragment implements ProductProvider, Page, BackHandler {

    @Override
    public SkuProduct getSkuProduct() {
        return getSelectedOffer();
    }
}
