/*
 * The app's device admin receiver. Once the user activates it, PermsBridge.lockNow locks the
 * device through DevicePolicyManager; its only policy is force-lock (res/xml/device_admin.xml).
 */
package com.dravozo.app;

import android.app.admin.DeviceAdminReceiver;

public class DravoZoAdmin extends DeviceAdminReceiver {}
