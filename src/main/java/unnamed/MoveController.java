/*
 * Turns move messages into tile targets and advances actors toward them pixel by pixel.
 * handleMessage takes a code whose low 22 bits select a teleport (0x100000) or a one-tile move
 * (0x200000). A move sets moveX, moveY and a moving kind, may attach a flagged object standing on
 * a blocked tile, and then pulls a follower onto the tile the actor is on. moveStep advances one
 * actor's offsets per call and enqueues move and stop events through ActionDispatcher as it
 * crosses tile edges and centres. computeTarget writes targetX and targetY, which its callers read
 * straight after.
 */
package unnamed;

/**
 * Moves actors between tiles. Offsets are pixels inside a 16-pixel tile, with 8 as the centre, and
 * moveSpeed is the per-step speed.
 */
public final class MoveController {
   private TileMap map;
   public static boolean walkThroughWalls = false;
   private int targetX;
   private int targetY;

   public MoveController(TileMap map) {
      this.map = map;
   }

   public final void handleMessage(Event msg) {
      GameObject actor;
      // Masking with 4194303 keeps the low 22 bits, so higher bits set in msg.code do not change
      // which case runs.
      switch(msg.code & 4194303) {
          case 0x100000:
              // Teleport: arg1 is the lookup key, and arg3 packs the tile with x in the high 16
              // bits and y in the low 16. For example, arg3 0x00050003 puts the actor on tile (5,
              // 3), centred.
              if((actor = SpriteRegistry.findByKey(msg.arg1)) != null) {
                 this.map.restorePosition(actor);
                 this.map.moveActor(actor, msg.arg3 >>> 16, msg.arg3 & 0xffff);
                 actor.offsetX = 8;
                 actor.offsetY = 8;
              }
              break;
          case 0x200000:
              // With walkThroughWalls the tile layer is never checked, so a move is never blocked.
              if(walkThroughWalls) {
                 // arg1 packs the moving actor's id in its high 16 bits. This branch skips the
                 // kind 8 check and never moves the follower held in the low 16 bits.
                 if((actor = SpriteRegistry.get(msg.arg1 >>> 16)) != null) {
                    this.computeTarget(actor, (byte)msg.arg2);
                    // The target equals the current tile when computeTarget clamped at the map
                    // edge or the direction was not one of its four values. Event 538968064 then
                    // reports the actor id and the direction.
                    if(this.targetX == actor.tileX && this.targetY == actor.tileY) {
                       ActionDispatcher.enqueue(new Event(538968064, actor.id, (byte)msg.arg2, 0));
                       return;
                    }

                    // Already heading to this tile: only a kind other than 1 or 4 is switched to a
                    // moving kind, and the offsets and map are left alone.
                    if(actor.moveX == this.targetX && actor.moveY == this.targetY) {
                       if(actor.kind != 4 && actor.kind != 1) {
                          // Kind 4 needs flag 16777216 and a linked object; any other moving actor
                          // gets kind 1. The same rule applies in the branches below.
                          if((actor.flags & 16777216) != 0 && actor.linkedId != 0) {
                             actor.kind = 4;
                          } else {
                             actor.kind = 1;
                          }
                       }

                       return;
                    }

                    this.map.restorePosition(actor);
                    actor.moveX = this.targetX;
                    actor.moveY = this.targetY;
                    this.map.refreshActor(this.targetX, this.targetY, actor);
                    if((actor.flags & 16777216) != 0 && actor.linkedId != 0) {
                       actor.kind = 4;
                    } else {
                       actor.kind = 1;
                    }

                    return;
                 }

                 return;
              }
              boolean sendMove = false;
              GameObject chain;
              int id;
              // Unknown ids and kind 8 actors are ignored, and no follower moves.
              if((actor = SpriteRegistry.get(msg.arg1 >>> 16)) != null && actor.kind != 8) {
                 this.computeTarget(actor, (byte)msg.arg2);
                 if(this.targetX == actor.tileX && this.targetY == actor.tileY) {
                    ActionDispatcher.enqueue(new Event(538968064, actor.id, (byte)msg.arg2, 0));
                    sendMove = false;
                 } else if(actor.moveX == this.targetX && actor.moveY == this.targetY) {
                    sendMove = true;
                 } else {
                    // After the actor's entry is restored, the target counts as free when the
                    // actor's shape bits and the tile's layer bits share no bit.
                    this.map.restorePosition(actor);
                    // check layer (blocked?)
                    if((actor.getShapeType() & this.map.getLayer(this.targetX, this.targetY)) == 0) {
                       // move normally
                       actor.moveX = this.targetX;
                       actor.moveY = this.targetY;
                       this.map.refreshActor(this.targetX, this.targetY, actor);
                       if((actor.flags & 16777216) != 0 && actor.linkedId != 0) {
                          actor.kind = 4;
                       } else {
                          actor.kind = 1;
                       }

                       sendMove = true;
                    } else {
                       boolean attached = false;
                       // Attaching needs the actor centred on its tile and flag 8388608 or
                       // 16777216 set.
                       if(actor.offsetX == 8 && actor.offsetY == 8 && ((actor.flags & 8388608) != 0 || (actor.flags & 16777216) != 0)) {
                          // The objects on a cell form a list: firstObjectAt gives the head id,
                          // nextInCell gives the next, and 0 ends it. The first object with flag
                          // 512 is taken.
                          id = this.map.firstObjectAt(this.targetX, this.targetY);

                          // walk the objects standing on the target tile
                          while(id != 0) {
                             chain = SpriteRegistry.get(id);
                             if(chain != null && (chain.flags & 512) != 0) {
                                // Re-linking: the object's old partner is unlinked, set to kind 0
                                // and restored. The actor's old partner only loses its link, and
                                // the actor takes the requested direction. The two then link to
                                // each other.
                                if(chain.linkedId != actor.id) {
                                   GameObject other;
                                   if((other = SpriteRegistry.get(chain.linkedId)) != null) {
                                      other.linkedId = 0;
                                      other.kind = 0;
                                      this.map.restorePosition(other);
                                   }

                                   if(actor.linkedId != 0) {
                                      if((other = SpriteRegistry.get(actor.linkedId)) != null) {
                                         other.linkedId = 0;
                                      }

                                      actor.direction = (byte)msg.arg2;
                                   }

                                   actor.linkedId = id;
                                   chain.linkedId = actor.id;
                                }

                                // The actor gets kind 2 with no new target, and the object copies
                                // moveSpeed, so both later move at the same pace.
                                actor.kind = 2;
                                chain.moveSpeed = actor.moveSpeed;
                                attached = true;
                                break;
                             }

                             id = this.map.nextInCell[id];
                          }
                       }

                       // With no flagged object, the same event 538968064 used at the map edge
                       // reports the blocked move.
                       if(!attached) {
                          ActionDispatcher.enqueue(new Event(538968064, actor.id, (byte)msg.arg2, 0));
                       }
                       sendMove = false;
                    }
                 }
              } else {
                 sendMove = false;
              }

              if(!sendMove) {
                 return;
              }

              // The follower is the id in arg1's low 16 bits and is sent to the tile the actor
              // stands on. Example: an actor on (4, 6) moving to (5, 6) sends the follower to (4,
              // 6). It gets kind 3 when flag 8388608 is set, else kind 1.
              actor = SpriteRegistry.get(msg.arg1 >>> 16);
              if((chain = SpriteRegistry.get(msg.arg1 & 0xffff)) != null && (chain.moveX != actor.tileX || chain.moveY != actor.tileY)) {
                 this.map.restorePosition(chain);
                 chain.moveX = actor.tileX;
                 chain.moveY = actor.tileY;
                 if((chain.flags & 8388608) != 0) {
                    chain.kind = 3;
                 } else {
                    chain.kind = 1;
                 }
              }
              break;
      }
   }

   /**
    * Advances a moving actor (kind 1, 3 or 4) by moveSpeed pixels along one axis, X first. Returns true
    * while it is moving or settling, and false once it is centred and idle.
    */
   public final boolean moveStep(GameObject actor) {
      if(actor != null&& (actor.kind == 1 || actor.kind == 3 || actor.kind == 4)) {
         boolean inTheMiddleOfAMove = false;
         // Only one axis moves per call, X before Y, each comparing the current tile with the
         // target.
         if(actor.tileX < actor.moveX) {
            actor.offsetX += actor.moveSpeed; // move right
            // Passing the tile edge wraps the offset and moves the actor into the next tile.
            // Example with moveSpeed 3: offset 14 becomes 17 and wraps to 1 in the new tile; it then
            // goes 4, 7, 10, and the step to 10 crosses the centre and sends the stop event.
            if(actor.offsetX >= 16) {
               actor.offsetX -= 16;
               // The move event is sent before moveActor, so it carries tileX and tileY as they
               // stood before that call.
               sendMoveEvent(actor);
               this.map.moveActor(actor, actor.moveX, actor.moveY);
            } else if(actor.offsetX >= 8 && actor.offsetX - actor.moveSpeed < 8) {
               sendStopEvent(actor);
            }

            inTheMiddleOfAMove = true;
         } else if(actor.tileX > actor.moveX) {
            // Mirrors the rightward case. Example with moveSpeed 3: offset 1 becomes -2 and wraps
            // to 14 in the new tile, then goes 11 and 8. The step to 8 crosses the centre and
            // sends the stop event.
            actor.offsetX -= actor.moveSpeed; // move left
            if(actor.offsetX < 0) {
               actor.offsetX += 16;
               sendMoveEvent(actor);
               this.map.moveActor(actor, actor.moveX, actor.moveY);
            } else if(actor.offsetX <= 8 && actor.offsetX + actor.moveSpeed > 8) {
               sendStopEvent(actor);
            }
            inTheMiddleOfAMove = true;
         } else if(actor.tileY < actor.moveY) {
            actor.offsetY += actor.moveSpeed; // move down
            if(actor.offsetY >= 16) {
               actor.offsetY -= 16;
               sendMoveEvent(actor);
               this.map.moveActor(actor, actor.moveX, actor.moveY);
            } else if(actor.offsetY >= 8 && actor.offsetY - actor.moveSpeed < 8) {
               sendStopEvent(actor);
            }
            inTheMiddleOfAMove = true;
         } else if(actor.tileY > actor.moveY) {
            actor.offsetY -= actor.moveSpeed; // move up
            if(actor.offsetY < 0) {
               actor.offsetY += 16;
               sendMoveEvent(actor);
               this.map.moveActor(actor, actor.moveX, actor.moveY);
            } else if(actor.offsetY <= 8 && actor.offsetY + actor.moveSpeed > 8) {
               sendStopEvent(actor);
            }
            inTheMiddleOfAMove = true;
         }

         // No axis differs from the target, so the actor only settles onto the centre of its tile.
         if(inTheMiddleOfAMove) {
            return true;
         } else {
            // settle onto the centre of the current tile
            // Steps towards 8 by moveSpeed and clamps there, so a step larger than the remaining
            // distance cannot overshoot the centre.
            if(actor.offsetX < 8) {
               actor.offsetX += actor.moveSpeed;
               if(actor.offsetX > 8) {
                  actor.offsetX = 8;
               }

               if(actor.offsetX == 8) {
                  sendStopEvent(actor);
               }
            } else if(actor.offsetX > 8) {
               actor.offsetX -= actor.moveSpeed;
               if(actor.offsetX < 8) {
                  actor.offsetX = 8;
               }

               if(actor.offsetX == 8) {
                  sendStopEvent(actor);
               }
            }

            if(actor.offsetY < 8) {
               actor.offsetY += actor.moveSpeed;
               if(actor.offsetY > 8) {
                  actor.offsetY = 8;
               }

               if(actor.offsetY == 8) {
                  sendStopEvent(actor);
               }
            } else if(actor.offsetY > 8) {
               actor.offsetY -= actor.moveSpeed;
               if(actor.offsetY < 8) {
                  actor.offsetY = 8;
               }

               if(actor.offsetY == 8) {
                  sendStopEvent(actor);
               }
            }

            // Once centred, kind becomes 0 when unlinked, or 2 when a linked object remains, and
            // moveStep reports that it is done.
            if(actor.offsetX == 8 && actor.offsetY == 8) {
               if(actor.linkedId == 0) {
                  actor.kind = 0;
               } else {
                  actor.kind = 2;
               }

               return false;
            } else {
               return true;
            }
         }
      } else {
         // Null actors and any kind other than 1, 3 or 4 are left untouched.
         return false;
      }
   }

   private static void sendMoveEvent(GameObject actor) {
      // The first matching flag in a fixed order picks the type bit, from 1 up to 128. For
      // example, flags 2 and 8 together give 1, since flag 2 is tested first. With no match the
      // type stays 0, and the event is still sent.
      int msgType = 0;
      if((actor.flags & 2) != 0) {
         msgType = 1;
      } else if((actor.flags & 4) != 0) {
         msgType = 2;
      } else if((actor.flags & 8) != 0) {
         msgType = 4;
      } else if((actor.flags & 32) != 0) {
         msgType = 8;
      } else if((actor.flags & 512) != 0) {
         msgType = 16;
      } else if((actor.flags & 103440) != 0) {
         msgType = 32;
      } else if((actor.flags & 16384) != 0) {
         msgType = 64;
      } else if((actor.flags & 8192) != 0 && (actor.flags & 33554432) != 0) {
         msgType = 128;
      }

      // 268435456 sets a bit above every type value. arg1 is the actor id, and arg2 packs tileX in
      // the high 16 bits and tileY in the low 16.
      ActionDispatcher.enqueue(new Event(msgType | 268435456, actor.id, actor.tileX << 16 | actor.tileY, 0));
   }

   private static void sendStopEvent(GameObject actor) {
      // Uses the same flag order as sendMoveEvent, with type bits going down in powers of two from
      // 2097152 to 16384; with no match it again sends type 0.
      int msgType = 0;
      if((actor.flags & 2) != 0) {
         msgType = 2097152;
      } else if((actor.flags & 4) != 0) {
         msgType = 1048576;
      } else if((actor.flags & 8) != 0) {
         msgType = 524288;
      } else if((actor.flags & 32) != 0) {
         msgType = 262144;
      } else if((actor.flags & 512) != 0) {
         msgType = 131072;
      } else if((actor.flags & 103440) != 0) {
         msgType = 65536;
      } else if((actor.flags & 16384) != 0) {
         msgType = 32768;
      } else if((actor.flags & 8192) != 0 && (actor.flags & 33554432) != 0) {
         msgType = 16384;
      }

      ActionDispatcher.enqueue(new Event(msgType | 268435456, actor.id, actor.tileX << 16 | actor.tileY, 0));
   }

   private void computeTarget(GameObject actor, byte direction) {
      // Starts from the current tile and steps once: -2 left, -1 down, 1 up, 2 right, clamped to
      // 0..width-1 and 0..height-1. Any other direction keeps the current tile.
      this.targetX = actor.tileX;
      this.targetY = actor.tileY;

      switch(direction) {
          case -2:
             if(this.targetX > 0) {
                --this.targetX; // left
             }
             break;
          case -1:
             if(this.targetY < this.map.height - 1) {
                ++this.targetY; // down
             }
             break;
          case 1:
             if(this.targetY > 0) {
                --this.targetY; // up
             }
             break;
          case 2:
             if(this.targetX < this.map.width - 1) {
                ++this.targetX; // right
             }
      }

   }
}
