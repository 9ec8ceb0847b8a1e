package com.priralio.tsmproxy;

import com.priralio.usimlib.TsmUtil;

/** The proxy's name for the log and hex helpers of TsmUtil. */
public class Util extends TsmUtil {
}
