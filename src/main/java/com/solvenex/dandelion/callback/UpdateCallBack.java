/*
 * Turns the update answer's body into a BaseResponse<UpdateInfo> while parsing the network
 * response, so subclasses get a parsed object in onResponse and parse failures in onError.
 */
package com.solvenex.dandelion.callback;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.solvenex.dandelion.beans.BaseResponse;
import com.solvenex.dandelion.beans.UpdateInfo;
import com.zhy.http.okhttp.callback.Callback;

import okhttp3.Response;

/** 把版本接口的 JSON 解析成 BaseResponse<UpdateInfo> */
public abstract class UpdateCallBack extends Callback<BaseResponse<UpdateInfo>> {

    @Override
    public BaseResponse<UpdateInfo> parseNetworkResponse(Response response, int id) throws Exception {
        BaseResponse<UpdateInfo> result = new Gson().fromJson(response.body().string(),
                new TypeToken<BaseResponse<UpdateInfo>>() {}.getType());
        // Gson gives null for an empty body; throwing turns that into an error instead of a null
        // result.
        if (result == null) {
            throw new JsonParseException("empty answer");
        }
        return result;
    }
}
