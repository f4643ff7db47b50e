// ─────────────────────────────────────────────────────────────────────────────
// SeatTable — packed per-seat offsets of the portrait table
//
// One signed byte per seat, seat 0 in the lowest byte (read with
// (byte) (value >>> (seat << 3))), like the landscape constants in
// BattleCanvas.
// ─────────────────────────────────────────────────────────────────────────────
public final class SeatTable {

    // y of the call animation from the table centre (160): 21, 80, 21, -4;
    // the landscape one is -66243827 (13, 51, 13, -4)
    static final int callOffsetY = -65712107;
}
