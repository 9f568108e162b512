package premium.dialogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.SkuDetails;
import com.solrozo.qcm.maker.R;
import com.solrozo.qcm.monetizations.core.SkuItem;
import com.solrozo.qcm.monetizations.core.SkuProduct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProductPickerDialogTest {

    private static SkuProduct product(String title) throws Exception {
        return new SkuProduct(new SkuProduct.ProductInfo("feature_access_" + title, "inapp", title, "features",
                "Unlocks " + title, null, null, null), new SkuDetails("{\"productId\":\"feature_access_" + title
                + "\",\"type\":\"inapp\",\"price\":\"1.99 EUR\",\"price_amount_micros\":1990000,\"price_currency_code\":\"EUR\"}"));
    }

    @Test
    public void theTappedProductReachesTheItemSelectedListener() throws Exception {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        FragmentActivity activity = controller.setup().get();
        List<SkuItem> chosen = new ArrayList<>();
        SkuProduct sounds = product("sounds");
        ProductPickerDialog dialog = ProductPickerDialog.create(activity, List.of(product("images"), sounds), null,
                "Products", "Choose a product.", null, null);
        dialog.setSecondaryLayout(true).setItemSelectedListener((item, position) -> chosen.add(item));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        ListView list = dialog.getDecorView2().findViewWithTag(ProductPickerDialog.class);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(List.of(sounds), chosen);
    }
}
