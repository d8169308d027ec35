/*
 * Runs the per-turn game loop and drawing around a GameEngine, MapView and TileAnimator, and
 * points the shared CommandQueue at this canvas's engine and view. update() visits every unit in
 * occupied map cells once, runs its type-specific handler and then the common upkeep
 * (regeneration, stun, item refresh, cooldowns, companion capture or takeover), and clears the
 * per-turn marks in a second pass. It then ticks tile animation, the auxiliary queue and the
 * camera, and acts according to mode: in mode 0 it applies the held player action, in mode 2 it
 * only follows the current unit, and any other mode runs the command queue until it finishes.
 * loadLevel starts a level's scripts, and updateView draws the frame.
 */
package unnamed;

public final class GameCanvas {


	public GameEngine world;
	public MapView camera;
	public TileAnimator animator;
	/**
	 * Pixel margins measured from the camera scroll; centerCamera asks for a scroll once the
	 * current unit reaches or passes one of them.
	 */
	public int leftMargin;
	public int rightMargin;
	public int topMargin;
	public int bottomMargin;
	/**
	 * 0 accepts held-action input, 2 only keeps the camera on the current unit, and any other
	 * value (loadLevel sets 1) runs CommandQueue.queue until it finishes, which resets this to 0.
	 */
	public int mode;



	/**
	 * The engine must exist before the MapView that takes it, and the shared command queue is
	 * redirected to this canvas's engine and view.
	 */
	public GameCanvas() {
		this.world = new GameEngine(this);
		this.camera = new MapView(world);
		this.animator = new TileAnimator(this);
		CommandQueue.queue.setContext(world);
		CommandQueue.queue.setSink(camera);
	}

	public final void update() {
		GameEngine engine = this.world;
		// The turn counter also staggers item refreshes: a unit that is not selectable and lacks
		// flag 2048 refreshes only when turn % 3 equals slot % 3, e.g. slot 7 on turns 1, 4, 7.
		engine.turn++;
		// Rows and columns are walked from last to first, and only cells with a positive block
		// count are visited; each cell's units form a chain that starts at getCellHead and ends at
		// link 0.
		for (int row = engine.map.blockCounts.length - 1; row >= 0; --row) {
			for (int col = engine.map.blockCounts[row].length - 1; col >= 0; --col) {
				if (engine.map.blockCounts[row][col] > 0) {
					int link = engine.map.getCellHead(col, row);

					while (link != 0) {
						Unit unit = ObjectTable.get(link);
						// The next link is read before handling, because the handlers below can
						// call removeObject or resetObjectPosition on this unit.
						link = engine.map.getNextLink(link);
						// each unit is handled once per turn; the mark is cleared below
						if (unit != null && (unit.flags & 2097152) == 0) {
							unit.flags |= 2097152;
							switch (unit.type) {
								case 1:
									// A type-1 unit in slot 4 is reset instead of processed when
									// either coordinate differs from its owner's tile coordinate
									// by 15 or more.
									if (unit.slot == 4 && (Math.abs(unit.pixelX - unit.ownerUnit.tileX) >= 15 || Math.abs(unit.pixelY - unit.ownerUnit.tileY) >= 15)) {
										engine.map.resetObjectPosition(unit);
										break;
									}

									engine.monsterSystem.process(unit);
									break;
								case 3:
								case 4:
									engine.monsterSystem.process(unit);
									break;
								case 6:
									// When the animation finishes, a unit whose action has kind 3
									// keeps its state while its target lacks flag 32, is below
									// full hit points and is not type 8; otherwise it drops the
									// target and returns to type 0, state 0, frame 0.
									if (unit.getAnimation().finished) {
										if (StageConfig.actions[unit.state].kind == 3 && unit.targetUnit != null) {
											if ((unit.targetUnit.flags & 32) == 0
													&& unit.targetUnit.hitPoints != unit.targetUnit.maxHitPoints
													&& unit.targetUnit.type != 8) {
												break;
											}

											unit.targetUnit = null;
											unit.getAnimation().setFrame(0);
											unit.type = 0;
											unit.state = 0;
											break;
										}

										unit.getAnimation().setFrame(0);
										unit.type = 0;
										unit.state = 0;
									}
									break;
								case 7:
									// Units captured below enter type 7 with countdown 200, so
									// they leave it after 201 turns with aiMode 3 and a timer from
									// Game.randomInt(20, 40).
									if (--unit.countdown < 0) {
										unit.countdown = 0;
										unit.type = 0;
										unit.aiMode = 3;
										unit.timer = Game.randomInt(20, 40);
									}
									break;
								case 8:
									// A selectable unit holds the engine core in mode 2 on every
									// turn of the animation.
									if (unit.isSelectable()) {
										engine.core.mode = 2;
									}

									// When the animation ends, a selectable unit only raises event
									// 16842752. Others leave the map and are either freed from
									// ObjectTable (any of flags 384 set) or reset, given respawn
									// frames and reinserted.
									if (unit.getAnimation().finished) {
										if (unit.isSelectable()) {
											EventQueue.enqueue(new GameEvent(16842752, 0, 0, 0));
											break;
										}

										if ((unit.flags & 65536) != 0) {
											EventQueue.enqueue(new GameEvent(16793600, 0, 0, 0));
										}

										engine.map.removeObject(unit);
										if ((unit.flags & 384) != 0) {
											ObjectTable.remove(unit.slot);
											break;
										}

										unit.flags = 64;
										unit.side = 0;
										unit.gridY = 0;
										unit.type = 0;
										int wave;
										// A respawnWave of -1 selects a random row of
										// respawnFrames; any other value indexes the table
										// directly.
										if ((wave = unit.respawnWave) == -1) {
											wave = Game.randomInt(0, StageConfig.respawnFrames.length - 1);
										}

										// Only frame slots 0 and 1 are replaced before
										// loadAnimations rebuilds the animations.
										unit.frameTable[0] = StageConfig.respawnFrames[wave][0];
										unit.frameTable[1] = StageConfig.respawnFrames[wave][1];
										unit.loadAnimations();
										engine.map.insertObject(unit);
									}
									break;
								case 9:
									if (unit.hitPoints == unit.maxHitPoints) {
										unit.type = 0;
									}
									break;
								default:
									break;
							}

							// Regeneration is clamped, e.g. 95 of 100 with regenRate 10 becomes
							// 100, not 105.
							if (unit.hitPoints < unit.maxHitPoints) {
								unit.hitPoints = unit.hitPoints + unit.regenRate;
								if (unit.hitPoints > unit.maxHitPoints) {
									unit.hitPoints = unit.maxHitPoints;
								}
							}

							if (unit.stunTimer > 0) {
								--unit.stunTimer;
							}

							if ((unit.flags & 2048) != 0) {
								engine.items.refresh(unit);
							} else if (!unit.isSelectable() && engine.turn % 3 == unit.slot % 3) {
								engine.items.refresh(unit);
							}

							if (unit.actionCooldowns != null) {
								for (int i = 0; i < unit.actionCooldowns.length; ++i) {
									if (unit.actionCooldowns[i] > 0) {
										--unit.actionCooldowns[i];
									}
								}
							}

							// Companions built by the spawn action carry flag 8192. With flag
							// 268435456 a companion captures a unit on its tile; otherwise, with
							// 134217728, it gives its owner the side and frames of a host unit on
							// its tile.
							if ((unit.flags & 8192) != 0) {
								if ((unit.flags & 268435456) != 0) {
									boolean captured = false;
									int occupant = engine.map.getTileValue(unit.tileX, unit.tileY);
									// The tile chain is followed through chainNext until it
									// reaches 0. Value 4, missing units, units already of type 7,
									// same-side units and units with no bit of mask 99344 are
									// skipped, and only the first match is captured.
									while (occupant != 0) {
										Unit victim;
										if (occupant == 4
												|| (victim = ObjectTable.get(occupant)) == null
												|| victim.type == 7
												|| victim.side == unit.side
												|| (victim.flags & 99344) == 0) {
											occupant = engine.map.chainNext[occupant];
											continue;
										}

										victim.type = 7;
										engine.map.resetObjectPosition(victim);
										victim.targetUnit = null;
										victim.countdown = 200;
										captured = true;
										break;
									}

									// The event carries the owner's tile packed as tileX << 16 |
									// tileY, e.g. (3, 5) gives 196613.
									if (unit.ownerUnit.isSelectable() && captured) {
										engine.placeUnit(ObjectTable.current);
										EventQueue.enqueue(new GameEvent(134742016, unit.ownerUnit.tileX << 16 | unit.ownerUnit.tileY, 0, 0));
									}
								} else {
									Unit host;
									if ((unit.flags & 134217728) != 0
											&& (host = ObjectTable.get(engine.map.getTileValue(unit.tileX, unit.tileY))) != null
											&& host.side != unit.side
											&& (host.flags & 99344) != 0) {
										Unit owner = unit.ownerUnit;
										owner.side = host.side;
										if (owner.frameIndices == null) {
											owner.frameIndices = new int[10][3];
										}

										// Null host rows leave the owner's row unchanged, so an
										// existing frameIndices array can keep rows from an
										// earlier copy.
										for (int i = 0; i < 10; ++i) {
											if (host.frameTable[i] != null) {
												for (int j = 0; j < 3; ++j) {
													owner.frameIndices[i][j] = host.frameTable[i][j];
												}
											}
										}

										// The old flags are saved in bits before masking with
										// 8388607, which keeps only the low 23 bits.
										owner.bits = owner.flags;
										owner.flags &= 8388607;
										owner.loadAnimations();
										if (unit.ownerUnit.isSelectable()) {
											engine.placeUnit(ObjectTable.current);
											EventQueue.enqueue(new GameEvent(134742016, unit.ownerUnit.tileX << 16 | unit.ownerUnit.tileY, 0, 0));
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// clear the per-turn processed mark
		for (int row = engine.map.blockCounts.length - 1; row >= 0; --row) {
			// Clearing runs only after every cell has been processed, so a unit moved into a cell
			// visited later in the first pass is not handled twice.
			for (int col = engine.map.blockCounts[row].length - 1; col >= 0; --col) {
				if (engine.map.blockCounts[row][col] > 0) {
					for (int link = engine.map.getCellHead(col, row); link != 0; link = engine.map.getNextLink(link)) {
						Unit unit;
						if ((unit = ObjectTable.get(link)) != null) {
							unit.flags &= ~2097152;
						}
					}
				}
			}
		}
		TileAnimator.tick();
		CommandQueue.queue.runAux();
		this.camera.update();
		// Cases 1, 8, 10 and 20 always clear heldAction, 17 and 18 clear it only when Game.ready,
		// and the move cases 3 to 6 leave it set so the move repeats each turn.
		if (this.mode == 0) {
			if (Counters.heldAction != 0) {
				switch (Counters.heldAction) {
					case 1:
						useAction:
						{
							// A current unit in slot 4 or 5 is handed to placeUnit instead of
							// acting.
							if (ObjectTable.current.slot != 4 && ObjectTable.current.slot != 5) {
								// A frameIndices row 0 other than the -2 marker, such as an owner
								// that copied host frames above, makes the action a resetUnit
								// call.
								if (ObjectTable.current.frameIndices != null && ObjectTable.current.frameIndices[0][0] != -2) {
									GameEngine.resetUnit(ObjectTable.current);
								} else {
									Unit selected = ObjectTable.current;
									if (selected.type == 2) {
										GameEngine.clearLink(selected);
									}

									if (selected.type == 6 && StageConfig.actions[selected.state].kind == 3) {
										selected.state = selected.actionIds[0];
										EventQueue.enqueue(new GameEvent(1073741824, selected.slot, selected.actionIds[0], selected.tileX << 16 | selected.tileY));
									} else if (selected.type == 0) {
										// getBounds gives x, y, width and height for a 3 by 3
										// area. The first unit with flag 4096 in any tile chain
										// there gets event 33554432, and the labelled break skips
										// the fallback action.
										int[] bounds = ObjectTable.getBounds(selected, 3, 3);
										for (int x = bounds[0]; x < bounds[0] + bounds[2]; ++x) {
											for (int y = bounds[1]; y < bounds[1] + bounds[3]; ++y) {
												for (Unit other = ObjectTable.get(engine.map.getTileValue(x, y));
													 other != null;
													 other = ObjectTable.get(engine.map.chainNext[other.slot])) {
													if ((other.flags & 4096) != 0) {
														EventQueue.enqueue(new GameEvent(33554432, selected.slot, other.slot, 0));
														break useAction;
													}
												}
											}
										}

										// With no such neighbour, the unit's first action id
										// becomes its state; a unit with null actionIds does
										// nothing.
										if (selected.actionIds != null) {
											selected.state = selected.actionIds[0];
											EventQueue.enqueue(new GameEvent(1073741824, selected.slot, selected.actionIds[0], selected.tileX << 16 | selected.tileY));
										}
									}
								}
							} else {
								this.world.placeUnit(ObjectTable.current);
							}
						}

						Counters.heldAction = 0;
						break;
					case 3:
						// Codes -2 and 2 move along x, -1 and 1 along y, matching moveCursor's
						// edge checks.
						this.moveCursor((byte) 1);
						break;
					case 4:
						this.moveCursor((byte) 2);
						break;
					case 5:
						this.moveCursor((byte) -2);
						break;
					case 6:
						this.moveCursor((byte) -1);
						break;
					case 8:
						this.cycleSelection(false);
						Counters.heldAction = 0;
						break;
					case 10:
						this.cycleSelection(true);
						Counters.heldAction = 0;
						break;
					case 17:
						if (Game.ready) {
							MoveController.trackingEnabled = !MoveController.trackingEnabled;
							Counters.heldAction = 0;
						}
						break;
					case 18:
						if (Game.ready) {
							Game.setReady(false);
							Counters.heldAction = 0;
						}
						break;
					case 20:
						spawnAction:
						{
							if (ObjectTable.current.slot != 4 && ObjectTable.current.slot != 5) {
								if (ObjectTable.current.frameIndices != null && ObjectTable.current.frameIndices[0][0] != -2) {
									GameEngine.resetUnit(ObjectTable.current);
								} else {
									Unit selected = ObjectTable.current;
									// Mask 503316480 is exactly the four bits 33554432, 67108864,
									// 134217728 and 268435456 tested below.
									if ((selected.flags & 503316480) != 0) {
										int companionSlot = 0;
										// When both are set, 134217728 wins over 33554432, giving
										// slot 5 and mountFrames[1]; a unit already in the chosen
										// slot is reused rather than built.
										if ((selected.flags & 134217728) != 0) {
											companionSlot = 5;
										} else if ((selected.flags & 33554432) != 0) {
											companionSlot = 4;
										}

										Unit companion;
										if ((companion = ObjectTable.get(companionSlot)) == null) {
											(companion = new Unit()).flags = 8192;
											if ((selected.flags & 134217728) != 0) {
												companion.flags |= 134217728;
												companion.frameTable = StageConfig.mountFrames[1];
											} else {
												if ((selected.flags & 33554432) != 0) {
													companion.flags |= 33554432;
													companion.frameTable = StageConfig.mountFrames[0];
												}

												if ((selected.flags & 268435456) != 0) {
													companion.flags |= 268435456;
												}

												if ((selected.flags & 67108864) != 0) {
													companion.flags |= 67108864;
												}
											}

											// A zero result from ObjectTable.add abandons the
											// spawn and leaves the selected unit untouched.
											if (ObjectTable.add(companion) == 0) {
												break spawnAction;
											}

											companion.loadAnimations();
										}

										companion.ownerUnit = selected;
										companion.type = 0;
										// place the companion on the first free neighbouring tile, by facing
										switch (selected.facingDirection) {
											// Tiles whose flag has bit 8 are skipped, and if all
											// four are blocked the companion shares the selected
											// unit's tile; e.g. facing 2 tries x+1, then y+1, y-1,
											// x-1.
											case -2:
												if ((engine.map.getTileFlag(selected.tileX - 1, selected.tileY) & 8) == 0) {
													GameEngine.setPosition(companion, selected.tileX - 1, selected.tileY);
												} else if ((engine.map.getTileFlag(selected.tileX, selected.tileY - 1) & 8) == 0) {
													GameEngine.setPosition(companion, selected.tileX, selected.tileY - 1);
												} else if ((engine.map.getTileFlag(selected.tileX, selected.tileY + 1) & 8) == 0) {
													GameEngine.setPosition(companion, selected.tileX, selected.tileY + 1);
												} else if ((engine.map.getTileFlag(selected.tileX + 1, selected.tileY) & 8) == 0) {
													GameEngine.setPosition(companion, selected.tileX + 1, selected.tileY);
												} else {
													GameEngine.setPosition(companion, selected.tileX, selected.tileY);
												}
												break;
											case -1:
												if ((engine.map.getTileFlag(selected.tileX, selected.tileY + 1) & 8) == 0) {
													GameEngine.setPosition(companion, selected.tileX, selected.tileY + 1);
												} else if ((engine.map.getTileFlag(selected.tileX - 1, selected.tileY) & 8) == 0) {
													GameEngine.setPosition(companion, selected.tileX - 1, selected.tileY);
												} else if ((engine.map.getTileFlag(selected.tileX + 1, selected.tileY) & 8) == 0) {
													GameEngine.setPosition(companion, selected.tileX + 1, selected.tileY);
												} else if ((engine.map.getTileFlag(selected.tileX, selected.tileY - 1) & 8) == 0) {
													GameEngine.setPosition(companion, selected.tileX, selected.tileY - 1);
												} else {
													GameEngine.setPosition(companion, selected.tileX, selected.tileY);
												}
												break;
											case 1:
												if ((engine.map.getTileFlag(selected.tileX, selected.tileY - 1) & 8) == 0) {
													GameEngine.setPosition(companion, selected.tileX, selected.tileY - 1);
												} else if ((engine.map.getTileFlag(selected.tileX + 1, selected.tileY) & 8) == 0) {
													GameEngine.setPosition(companion, selected.tileX + 1, selected.tileY);
												} else if ((engine.map.getTileFlag(selected.tileX - 1, selected.tileY) & 8) == 0) {
													GameEngine.setPosition(companion, selected.tileX - 1, selected.tileY);
												} else if ((engine.map.getTileFlag(selected.tileX, selected.tileY + 1) & 8) == 0) {
													GameEngine.setPosition(companion, selected.tileX, selected.tileY + 1);
												} else {
													GameEngine.setPosition(companion, selected.tileX, selected.tileY);
												}
												break;
											case 2:
												if ((engine.map.getTileFlag(selected.tileX + 1, selected.tileY) & 8) == 0) {
													GameEngine.setPosition(companion, selected.tileX + 1, selected.tileY);
												} else if ((engine.map.getTileFlag(selected.tileX, selected.tileY + 1) & 8) == 0) {
													GameEngine.setPosition(companion, selected.tileX, selected.tileY + 1);
												} else if ((engine.map.getTileFlag(selected.tileX, selected.tileY - 1) & 8) == 0) {
													GameEngine.setPosition(companion, selected.tileX, selected.tileY - 1);
												} else if ((engine.map.getTileFlag(selected.tileX - 1, selected.tileY) & 8) == 0) {
													GameEngine.setPosition(companion, selected.tileX - 1, selected.tileY);
												} else {
													GameEngine.setPosition(companion, selected.tileX, selected.tileY);
												}
												break;
											default:
												GameEngine.setPosition(companion, selected.tileX, selected.tileY);
												break;
										}

										companion.gridY = selected.gridY;
										companion.side = selected.side;
										// Any link is broken on both sides so neither unit keeps
										// pointing at the other.
										if (selected.linkedSlot != 0) {
											Unit linked;
											if ((linked = ObjectTable.get(selected.linkedSlot)) != null) {
												linked.linkedSlot = 0;
											}

											selected.linkedSlot = 0;
										}

										// The selected unit becomes type 5, and the selection bit
										// 1 together with ObjectTable.current moves to the
										// companion.
										selected.type = 5;
										engine.map.resetObjectPosition(selected);
										companion.speed = 4;
										engine.map.insertObject(companion);
										selected.flags &= -2;
										companion.flags |= 1;
										ObjectTable.current = companion;
									}
								}
							} else {
								this.world.placeUnit(ObjectTable.current);
							}
						}

						Counters.heldAction = 0;
						break;
					default:
						break;
				}
			}

			this.centerCamera();
			return;
		}

		if (this.mode == 2) {
			this.centerCamera();
			return;
		}

		// The camera follows the current unit unless a redraw is pending, and a finished queue
		// returns to mode 0 and starts a fade.
		CommandQueue.queue.run();
		if (!CommandQueue.queue.isRedrawPending()) {
			this.centerCamera();
		}

		if (CommandQueue.queue.isFinished()) {
			this.mode = 0;
			MapView.startFade(false);
		}
	}

	/**
	 * Each call either advances an active fade or draws the HUD, never both.
	 */
	public final void updateView() {
		this.camera.render();
		MapView.refreshSprites();
		if (MapView.fadeActive) {
			MapView.updateFade();
		} else {
			MapView.drawHud();
		}
	}

	/**
	 * level is 1-based (level 1 uses index 0), and -1 in either table means no script. The init
	 * script is drained synchronously with runAux, while the setup script starts only when music
	 * is enabled and sets mode 1 so that update drives it.
	 */
	public final void loadLevel(int level) {
		if (level - 1 < StageConfig.initScripts.length) {
			try {
				if (StageConfig.initScripts[level - 1] != -1) {
					CommandInterpreter.INSTANCE.execute(StageConfig.initScripts[level - 1]);

					while (!CommandQueue.queue.isDone()) {
						CommandQueue.queue.runAux();
					}
				}

				if (Game.musicEnabled && StageConfig.setupScripts[level - 1] != -1) {
					CommandInterpreter.INSTANCE.execute(StageConfig.setupScripts[level - 1]);
					this.mode = 1;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}




	/**
	 * The view is 176 by 204 pixels with 8-pixel tiles (>>> 3); e.g. scrollX 40 gives a right-edge
	 * tile of (40 + 175) >>> 3 = 26, so no move is queued toward an edge the unit already sits on.
	 */
	private void moveCursor(byte direction) {

		if (isOffScreen()) {
			return;
		}

		switch (direction) {
			case -2:
				if (ObjectTable.current.tileX <= this.camera.getScrollX() >>> 3) {
					return;
				}
				break;
			case -1:
				if (ObjectTable.current.tileY >= this.camera.getScrollY() + 204 - 1 >>> 3) {
					return;
				}
				break;
			case 1:
				if (ObjectTable.current.tileY <= this.camera.getScrollY() >>> 3) {
					return;
				}
				break;
			case 2:
				if (ObjectTable.current.tileX >= this.camera.getScrollX() + 176 - 1 >>> 3) {
					return;
				}
				break;
			default:
				return;
		}

		GameEngine.queueAction(ObjectTable.current, direction);
	}

	/**
	 * Selection cycles through slots 1, 2 and 3 (forward 1 to 2 to 3 to 1, backward the reverse),
	 * and a unit in slot 4 or 5 is placed first. pickUnit uses the other slot when the preferred
	 * one is empty or has flag 4194304, and a null result keeps the current selection.
	 */
	private void cycleSelection(boolean forward) {
		if (ObjectTable.current.slot == 4 || ObjectTable.current.slot == 5) {
			this.world.placeUnit(ObjectTable.current);
		}

		Unit next;
		if (forward) {
			if (ObjectTable.current.slot == 1) {
				next = pickUnit(2, 3);
			} else if (ObjectTable.current.slot == 2) {
				next = pickUnit(3, 1);
			} else {
				next = pickUnit(1, 2);
			}
		} else if (ObjectTable.current.slot == 1) {
			next = pickUnit(3, 2);
		} else if (ObjectTable.current.slot == 2) {
			next = pickUnit(1, 3);
		} else {
			next = pickUnit(2, 1);
		}

		if (next != null) {
			ObjectTable.current.flags &= -2;
			next.flags |= 1;
			ObjectTable.current = next;
		}
	}

	private static Unit pickUnit(int first, int fallback) {
		Unit unit;
		if ((unit = ObjectTable.get(first)) == null || (unit.flags & 4194304) != 0) {
			unit = ObjectTable.get(fallback);
		}

		return unit;
	}

	/**
	 * Compares the current unit's tile with the range of tiles covered by the 176 by 204 pixel
	 * view.
	 */
	private boolean isOffScreen() {
		return ObjectTable.current.tileX < this.camera.getScrollX() >>> 3
				|| ObjectTable.current.tileY < this.camera.getScrollY() >>> 3
				|| ObjectTable.current.tileX > this.camera.getScrollX() + 176 - 1 >>> 3
				|| ObjectTable.current.tileY > this.camera.getScrollY() + 204 - 1 >>> 3;
	}

	/**
	 * Slot 5 never moves the camera. An off-screen unit snaps the view with centerOn; otherwise
	 * camera speeds match the unit's speed, and an 8-pixel scroll is requested on each axis whose
	 * margin the unit has reached.
	 */
	private void centerCamera() {
		if (ObjectTable.current.slot == 5) {
			return;
		}

		if (this.isOffScreen()) {
			this.camera.centerOn(ObjectTable.current.getPixelX(), ObjectTable.current.getPixelY(), 32, 32);
		} else {
			if (this.camera.getSpeedX() != ObjectTable.current.speed) {
				this.camera.setSpeedX(ObjectTable.current.speed);
			}

			if (this.camera.getSpeedY() != ObjectTable.current.speed) {
				this.camera.setSpeedY(ObjectTable.current.speed);
			}

			if (ObjectTable.current.getPixelX() <= this.leftMargin + this.camera.getScrollX()) {
				this.camera.setHorizontalTarget(-8, ObjectTable.current.speed);
			} else if (ObjectTable.current.getPixelX() >= this.rightMargin + this.camera.getScrollX()) {
				this.camera.setHorizontalTarget(8, ObjectTable.current.speed);
			}

			if (ObjectTable.current.getPixelY() <= this.topMargin + this.camera.getScrollY()) {
				this.camera.setVerticalTarget(-8, ObjectTable.current.speed);
			} else if (ObjectTable.current.getPixelY() >= this.bottomMargin + this.camera.getScrollY()) {
				this.camera.setVerticalTarget(8, ObjectTable.current.speed);
			}

		}
	}
}
