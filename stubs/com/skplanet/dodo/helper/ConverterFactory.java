// Stand-in for the ONE store v1 IAP SDK (com.skplanet.dodo), which no registry serves.
package com.skplanet.dodo.helper;

import com.skplanet.dodo.pdu.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConverterFactory {
    public interface Converter {
        /** Null when the text is not a store answer. */
        Response fromJson(String json);
    }

    public static Converter getConverter() {
        return new Converter() {
            @Override
            public Response fromJson(String text) {
                try {
                    JSONObject json = new JSONObject(text);
                    Response response = new Response();
                    response.api_version = json.optString("api_version");
                    response.identifier = json.optString("identifier");
                    response.method = json.optString("method");
                    JSONObject result = json.getJSONObject("result");
                    response.result = new Response.Result();
                    response.result.code = result.optString("code");
                    response.result.message = result.optString("message");
                    response.result.txid = result.optString("txid");
                    response.result.receipt = result.optString("receipt");
                    response.result.count = result.optInt("count");
                    JSONArray products = result.optJSONArray("product");
                    if (products != null) {
                        response.result.product = new ArrayList<Response.Product>();
                        for (int i = 0; i < products.length(); i++) {
                            JSONObject item = products.getJSONObject(i);
                            Response.Product product = new Response.Product();
                            product.id = item.optString("id");
                            product.name = item.optString("name");
                            product.type = item.optString("type");
                            product.price = item.optDouble("price", 0);
                            response.result.product.add(product);
                        }
                    }
                    return response;
                } catch (Exception e) {
                    return null;
                }
            }
        };
    }
}
