/*
 * Turns a product response into a ResultAPI and a list of IAPV4Product objects, then posts the
 * outcome to the caller's callback through the handler. The returned product_list and update_date
 * are first merged with the cache through compareProductProducts, using the same spec that
 * IapV4Network.product used to build the request.
 */
package com.galvivo.iapv4

import android.os.Handler
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.base.LoggerImpl
import com.galvivo.protocol.iapv4.Product

internal class ProductResponseCallback(
    private val cachedSpec: IapV4NetworkCache.CachedSpec,
    private val handler: Handler,
    private val callback: (ResultAPI, Product, ArrayList<IAPV4.IAPV4Product>?) -> Unit
) : (Product) -> Unit {

    override fun invoke(response: Product) {
        var error: ResultAPI? = null
        var productList: ArrayList<IAPV4.IAPV4Product>? = null
        if (response.response.isSuccess) {
            try {
                val rawProductList = response.response.contentJSONObject.optJSONArray("product_list")
                // optString gives an empty string when update_date is absent, and that value goes
                // to the merge.
                val updateDate = response.response.contentJSONObject.optString("update_date")
                val mergedProductList = IapV4NetworkCache.compareProductProducts(cachedSpec, rawProductList, updateDate)
                if (mergedProductList != null) {
                    val size = mergedProductList.length()
                    productList = ArrayList<IAPV4.IAPV4Product>()
                    for (i in 0 until size) {
                        // A product that fails to parse is logged and skipped, so one bad entry
                        // does not drop the others. For example, three entries with one bad one
                        // yield two products.
                        kotlin.runCatching {
                            val productJSONObject = mergedProductList.getJSONObject(i)
                            val iapV4Product = IAPV4.IAPV4Product(productJSONObject.toString())
                            productList!!.add(iapV4Product)
                        }.getOrElse {
                            val errorMsg = "create IAPV4Product Exception: $it"
                            LoggerImpl.e(errorMsg)
                        }
                    }
                    // If every entry failed or the merged array was empty, this spec's cached
                    // products are removed, and an empty-list error is reported along with the
                    // empty list.
                    if (productList!!.isEmpty()) {
                        IapV4NetworkCache.removeCachedProducts(cachedSpec)
                        error = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4EmptyProductList, "product info is empty")
                    }
                } else {
                    // A null merge result reports the same error code but leaves the cache
                    // untouched.
                    error = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4EmptyProductList, "merged Products info is empty")
                }
            } catch (e: Exception) {
                val errorMsg = "create ResponseProduct Exception: $e, \noriginal: ${response.response}"
                LoggerImpl.wL(errorMsg)
                error = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4ResponseError, errorMsg)
                LoggerImpl.wR("create ResponseProduct Exception: $e")
            }
        }
        handler.post {
            callback(error ?: with(IapV4Network) { response.response.toResultAPI() }, response, productList)
        }
    }
}
