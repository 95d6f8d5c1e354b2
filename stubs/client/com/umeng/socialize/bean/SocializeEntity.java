// Stand-in for the Umeng social SDK: what a share reports to SnsPostListener.
package com.umeng.socialize.bean;

public class SocializeEntity {
}
