// Stand-in for the Life SDK's Appointment data type (only its type is used).
package com.cgm.life.client.data.appointment;

public interface Appointment {
}
