package com.talvovex.sidekeybuttonremap;

/**
 * The volume key service. It runs the same code as SideActionsHybrid, which tells the two apart
 * by class.
 */
public class SideActionsVol extends SideActionsHybrid {
}
