// Stand-in for the renderer's CompareOp: depth test functions.
package com.mojang.renderpearl.api.pipeline;

public enum CompareOp { GREATER_THAN_OR_EQUAL }
