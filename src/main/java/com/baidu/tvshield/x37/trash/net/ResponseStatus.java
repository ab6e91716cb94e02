/*
 * Reads the common status from a server JSON reply's "responseHeader" object and counts code 200
 * as success; isResponseOk builds a fresh instance, parses into it and checks the code.
 */
package com.baidu.tvshield.x37.trash.net;

import com.baidu.tvshield.x37.trash.common.EnvConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与服务端约定的响应通用状态数据结构<br />
 *
 */
public class ResponseStatus {

    private final static boolean DEBUG = EnvConfig.debug;

    private int code;
    private long time;

    private void parseHeader(JSONObject response) throws JSONException {
        JSONObject responseHeader = response.getJSONObject("responseHeader");
        // errcode wins over status: {"errcode":0,"status":200} gives code 0, so not success. When
        // errcode is absent or null and status is missing, getInt throws JSONException.
        if (!responseHeader.isNull("errcode")) {
            code = responseHeader.getInt("errcode");
        } else {
            code = responseHeader.getInt("status");
        }
        // time is optional and stays 0 when it is absent or null.
        if (!responseHeader.isNull("time")) {
            time = responseHeader.getLong("time");
        }
    }

    /**
     * 请求是否成功
     * <p>服务端返回的响应状态码==200,即为请求成功</p>
     * @return 是否成功
     */
    public boolean isSuccess() {
        return code == 200;
    }

    /**
     * 检查json对象中的响应状态
     * <p>json对象缺少所需字段时抛出异常</p>
     * @param response 服务端响应数据
     * @throws JSONException 解析响应头失败
     * @return 是否成功
     */
    public static boolean isResponseOk(JSONObject response) throws JSONException {
        ResponseStatus status = new ResponseStatus();
        status.parseHeader(response);
        return status.isSuccess();
    }
}
