// Stand-in for the Kakao AD SDK's com.kakao.ad.common.json.Product: one product of an InAppPurchase.
package com.kakao.ad.common.json;

public class Product {
    public String name;
    public int quantity;
    public double price;
}
