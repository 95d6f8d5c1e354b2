/*
 * One batch of image-search results from QueryImageService.query: total is the server's count of
 * all hits, and list holds only the items asked for by size and offset.
 */
package com.garsatix.kutou.android.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class QueryImageList implements Serializable {

    private int total;
    private List<QueryImage> list;

    public int getTotal() {
        return total;
    }

    public List<QueryImage> getList() {
        return list;
    }
}
