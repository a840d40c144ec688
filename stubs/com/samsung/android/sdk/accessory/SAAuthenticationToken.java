// Stand-in for the Samsung Accessory SDK's SAAuthenticationToken: the service only names it.
package com.samsung.android.sdk.accessory;

public class SAAuthenticationToken {
}
