// Stand-in for the Qiniu cloud storage SDK: upload options (none are used).
package com.qiniu.io;

public class PutExtra {
}
