// Stand-in for the Umeng update SDK: details of an available update (there never is one).
package com.umeng.update;

public class UpdateResponse {
}
