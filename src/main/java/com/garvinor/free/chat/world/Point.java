/*
 * Package-private mutable pair of integer x and y coordinates.
 */
package com.garvinor.free.chat.world;

class Point{
int x;
int y;
}
