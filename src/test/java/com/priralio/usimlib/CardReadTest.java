/*
 * Checks how TsmClient turns applet answers into JSON for credit cards, transit balances, post-pay
 * transit cards, and partner memberships and coupons, and how card errors reach the caller. Each
 * test registers applets with putApplet, whose queued answers MockApplet gives out in the order
 * commands arrive. It then connects and calls the client. The asserted command bytes show what the
 * client actually sent, and errorCode is "0000" on success.
 */
package com.priralio.usimlib;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSecureElementService.MockApplet;

/** Card reads on card contents made up here, through the proxy's channel. */
public class CardReadTest extends ProxyTestBase {
    static final String CREDITCARD = "325041592E5359532E4444463031";
    static final String CONFIGDF = "A0000004520001";
    static final String SMARTPAY = "D4100000114B54100001010001";

    @Test
    public void creditCardsAndTheMainOne() throws Exception {
        // The main card's AID appears only in the first answer, after 26 zero bytes and a 07
        // length byte. The two listed AIDs come from the third answer and from the answer after
        // the 6C10 status, so the list is built from those records and not from the first answer.
        putApplet(CREDITCARD, "00".repeat(26) + "07A0000000041010" + "9000",
                "0101" + "0201" + "0000".repeat(8) + "9000",
                "A50F" + "00".repeat(6) + "07A0000000031010" + "9000",
                "6C10",
                "A510" + "00".repeat(6) + "08A000000004101001" + "9000");
        TsmClient client = connect();

        JSONObject cards = client.getCreditCards();
        assertEquals("0000", cards.getString("errorCode"));
        assertEquals("[\"A0000000031010\",\"A000000004101001\"]", cards.getJSONArray("aids").toString());
        assertEquals("A0000000041010", client.getMainCard().getString("aid"));
    }

    @Test
    public void transitBalances() throws Exception {
        putApplet("D4100000030001", "6F009000", "0000C3509000");
        putApplet("D4100000140001", "6F009000", "000003E89000");
        TsmClient client = connect();

        // The bytes ahead of the 9000 status, 0000C350 and 000003E8, are 50000 and 1000 in hex.
        assertEquals(50000, client.getTmoneyBalance().getLong("balance"));
        assertEquals(1000, client.getCashbeeBalance().getLong("balance"));
    }

    @Test
    public void postPayTransitCards() throws Exception {
        // The main AID is present only in the select response. The two listed AIDs come from the
        // answer that follows the 6C12 status.
        putApplet(CONFIGDF, "6F13A5119F080102" + "4F07A0000004520001" + "9000",
                "6C12", "4F07A0000004520002" + "4F07A0000004520003" + "9000");
        TsmClient client = connect();

        JSONObject main = client.getMainPostPayTrans();
        assertEquals("0000", main.getString("errorCode"));
        assertEquals("A0000004520001", main.getString("aid"));
        assertEquals("[\"A0000004520002\",\"A0000004520003\"]",
                client.getPostPayTransList().getJSONArray("aids").toString());
    }

    @Test
    public void membershipOfAPartner() throws Exception {
        // The number, then D, then the expiry 2812 and the code 123, padded with F to 20 bytes.
        String track = "9410123456789012" + "D" + "2812123" + "F".repeat(16);
        // The record is 44 bytes: the partner byte 05, one more byte, the 20-byte track, one byte,
        // 20 bytes and a final byte.
        MockApplet applet = putApplet(SMARTPAY, "9000", "0501" + track + "01" + "41".repeat(20) + "00" + "9000");
        TsmClient client = connect();

        JSONObject membership = client.getMembershipByPartner((byte) 0x05);
        assertEquals("0000", membership.getString("errorCode"));
        assertEquals("9410123456789012", membership.getString("memNumber"));
        assertEquals("2812", membership.getString("expire"));
        assertEquals("123", membership.getString("cvc"));
        // A READ RECORD (INS B2) of record 05, which is the partner given, with Le 2C, the
        // record's 44 bytes.
        assertEquals("00B2050C2C", TsmUtil.bytesToHex(applet.getAdpuRequests().get(0)));
    }

    @Test
    public void couponsOfAPartner() throws Exception {
        // A 69-byte coupon record for partner 05. Its 00002710 is 10000, and the second half of
        // its date field is 20261231.
        String coupon = "0502" + "11".repeat(10) + "22".repeat(10) + "A581" + "2026120120261231"
                + "43".repeat(20) + "000100" + "000200" + "00002710" + "01" + "02" + "ABCDEF" + "00" + "00" + "9000";
        // The answers in order: select, the 0102 list, two coupon reads, then 03 and one coupon
        // for the affiliate query.
        MockApplet applet = putApplet(SMARTPAY, "9000", "0102" + "9000", coupon, coupon, "03" + "9000", coupon);
        TsmClient client = connect();

        JSONObject coupons = client.getCouponsInfoByPartner((byte) 0x05);
        assertEquals("0000", coupons.getString("errorCode"));
        assertEquals(2, coupons.getJSONArray("coupons").length());
        JSONObject first = coupons.getJSONArray("coupons").getJSONObject(0);
        assertEquals(10000, first.getLong("basePayment"));
        assertEquals("20261231", first.getString("endValidityDate"));
        assertEquals(5, first.getInt("useCondition"));
        assertEquals(true, first.getBoolean("isSelected"));
        // The third command reads record 02 with Le 45, the coupon's 69 bytes, which matches the
        // second entry of the 0102 list.
        assertEquals("00B2021445", TsmUtil.bytesToHex(applet.getAdpuRequests().get(2)));

        assertEquals(1, client.getCouponsInfoByPartnerAffiliate((byte) 0x05, (byte) 0x02).getJSONArray("coupons").length());
        // The fourth command is the affiliate query, which takes the 03 answer. Its bytes include
        // the partner 05 and the affiliate 02 from the arguments.
        assertEquals("A0A20205030502" + "00", TsmUtil.bytesToHex(applet.getAdpuRequests().get(3)));
    }

    @Test
    public void errorsFromTheCard() throws Exception {
        putApplet("D4100000030001", "6A82");
        // The record starts with FF rather than a partner byte, and the later coupon query gets
        // the failing status 6A83.
        putApplet(SMARTPAY, "9000", "FF" + "00".repeat(43) + "9000", "6A83");
        TsmClient client = connect();

        assertEquals("6A82", client.getTmoneyBalance().getString("errorMsg"));
        // The 44-byte record's first byte, FF, does not match partner 07, so the result is NONE.
        assertEquals("NONE", client.getMembershipByPartner((byte) 0x07).getString("errorCode"));
        assertEquals("6A83", client.getCouponsInfoByPartner((byte) 0x07).getString("errorMsg"));
        // No applet with the Cashbee AID was put, so opening the channel fails and the client
        // answers EXCP.
        JSONObject missing = client.getCashbeeBalance();
        assertEquals("EXCP", missing.getString("errorCode"));
        assertEquals("channel opening failed", missing.getString("errorMsg"));
    }
}
