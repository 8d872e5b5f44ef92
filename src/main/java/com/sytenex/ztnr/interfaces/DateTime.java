package com.sytenex.ztnr.interfaces;

/**
 * Source of the server time the stream tokens are built with. ZtnrClient takes one but reads the
 * time itself (fullDateTime over defaultEndpoint), so no member is needed.
 */
public interface DateTime {
}
