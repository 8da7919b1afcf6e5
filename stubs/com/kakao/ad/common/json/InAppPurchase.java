// Stand-in for the Kakao AD SDK's com.kakao.ad.common.json.InAppPurchase: purchase conversion event.
package com.kakao.ad.common.json;

import java.util.Currency;
import java.util.List;

public class InAppPurchase extends Event {
    public List<Product> products;
    public Currency currency;
    public Integer total_quantity;
    public Double total_price;
}
