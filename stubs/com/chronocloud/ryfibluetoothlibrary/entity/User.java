/* Replacement for the com.chronocloud ryfi Bluetooth body-scale library, which no registry serves:
 * a user kept on the scale (only named by the callback's signatures). */
package com.chronocloud.ryfibluetoothlibrary.entity;

public class User {
}
