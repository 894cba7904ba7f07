package com.common.route.account;

import app.marker.LoginMarker;

/**
 * A login provider that AccountLoginRoutes takes; it is the marker type and adds no members.
 */
public interface AccountLoginProvider extends LoginMarker {
}
