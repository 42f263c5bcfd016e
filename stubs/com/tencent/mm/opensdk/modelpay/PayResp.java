// Stand-in for the WeChat open SDK (com.tencent.mm.opensdk): the WeChat Pay answer.
package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public class PayResp extends BaseResp {
    public String prepayId;
    public String returnKey;
    public String extData;

    @Override
    public int getType() {
        return PayReq.TYPE;
    }
}
