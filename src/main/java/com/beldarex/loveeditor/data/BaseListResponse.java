package com.beldarex.loveeditor.data;

import java.util.List;

/**
 * Reply envelope whose data is a list.
 */
public class BaseListResponse<T> extends BaseResponse<List<T>> {
}
