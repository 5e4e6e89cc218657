// Stand-in for the DeviceFidelity In2Pay library's event listener type (see SDAPDUConnection).
// Nothing registers a listener here, so it has no events.
package com.devicefidelity.lib;

public interface APISendEvent {
}
