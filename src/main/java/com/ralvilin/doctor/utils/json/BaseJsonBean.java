package com.ralvilin.doctor.utils.json;

import com.ralvilin.doctor.net.BaseResponse;

/**
 * The {code, msg, data} envelope under the name the HTTP callers parse it with.
 */
public class BaseJsonBean<T> extends BaseResponse<T> {
}
