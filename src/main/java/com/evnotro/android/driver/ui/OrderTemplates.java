/*
 * Builds the driver app's order text layouts as trees of TextTemplate elements, created once when
 * the class loads and held in public static Template fields. Private IElem fragments near the top
 * (address lines and blocks, instruction sections, time-range descriptions, piece and weight rows,
 * ID rows) are combined by the public templates, and one fragment object is often reused in
 * several trees. The templates branch on Calc values: next_action 200 to 203 select opor_ fields,
 * 204 and 205 select disi_ fields, order_type 2 selects disi_ layouts, and system 300 or 301 swaps
 * address fields or adds rows. The fragments must stay above the templates that use them, because
 * a static field initializer cannot read a later static field by its simple name.
 */
package com.evnotro.android.driver.ui;

import static com.evnotro.android.common.TextTemplate.C.*;
import static com.evnotro.android.common.TextTemplate.T.*;

import com.evnotro.android.common.TextTemplate.Calc;
import com.evnotro.android.common.TextTemplate.ROVar;
import com.evnotro.android.common.TextTemplate.S;
import com.evnotro.android.common.TextTemplate.Template;
import com.evnotro.android.driver.R;

/**
 * Order Text templates
 */
public class OrderTemplates {

    /**
     * One-line pickup address from five opor_ fields, with opor_purm in the second slot. The
     * Statis twin below keeps the other four fields and puts opor_pad2 in that slot instead.
     */
    private static IElem odPickupAddrLineCops = AddressLine(
            new ROVar("opor_puad"), new ROVar("opor_purm"), new ROVar("opor_puct"), new ROVar("opor_pust"), new ROVar("opor_puzp"));

    /**
     * Block layout of the same five fields as the line form above. DETAIL_ROUNDTRIP uses this
     * fragment directly, without going through the system check in odPickupBlockAddr.
     */
    private static IElem odPickupAddrBlockCops = AddressBlock(
            new ROVar("opor_puad"), new ROVar("opor_purm"), new ROVar("opor_puct"), new ROVar("opor_pust"), new ROVar("opor_puzp"));

    /**
     * Differs from odPickupAddrLineCops only in its second argument, opor_pad2 instead of
     * opor_purm. odPickupLineAddr picks it when system is anything other than 300.
     */
    private static IElem odPickupAddrLineStatis = AddressLine(
            new ROVar("opor_puad"), new ROVar("opor_pad2"), new ROVar("opor_puct"), new ROVar("opor_pust"), new ROVar("opor_puzp"));

    /**
     * Block form of the Statis pickup fields, reached through odPickupBlockAddr in the opor_
     * branch of DETAIL_PICKUP.
     */
    private static IElem odPickupAddrBlockStatis = AddressBlock(
            new ROVar("opor_puad"), new ROVar("opor_pad2"), new ROVar("opor_puct"), new ROVar("opor_pust"), new ROVar("opor_puzp"));

    /**
     * Delivery counterpart of the Cops pickup line, built from the opor_dl fields with opor_dlrm
     * second. WIDGET, LOAD_SCAN and LIST use it directly for next_action 202, so that case ignores
     * the system switch.
     */
    private static IElem odDeliveryAddrLineCops = AddressLine(
            new ROVar("opor_dlad"), new ROVar("opor_dlrm"), new ROVar("opor_dlct"), new ROVar("opor_dlst"), new ROVar("opor_dlzp"));

    /**
     * Delivery address block with opor_dlrm second. In this class it is reached only through
     * odDeliveryBlockAddr.
     */
    private static IElem odDeliveryAddrBlockCops = AddressBlock(
            new ROVar("opor_dlad"), new ROVar("opor_dlrm"), new ROVar("opor_dlct"), new ROVar("opor_dlst"), new ROVar("opor_dlzp"));

    /**
     * Same as odDeliveryAddrLineCops except that the second slot holds opor_dad2 instead of
     * opor_dlrm.
     */
    private static IElem odDeliveryAddrLineStatis = AddressLine(
            new ROVar("opor_dlad"), new ROVar("opor_dad2"), new ROVar("opor_dlct"), new ROVar("opor_dlst"), new ROVar("opor_dlzp"));

    /**
     * Block form of the opor_dad2 delivery fields, chosen by odDeliveryBlockAddr when system is
     * not 300.
     */
    private static IElem odDeliveryAddrBlockStatis = AddressBlock(
            new ROVar("opor_dlad"), new ROVar("opor_dad2"), new ROVar("opor_dlct"), new ROVar("opor_dlst"), new ROVar("opor_dlzp"));

    /**
     * Picks the pickup line layout when the template is rendered. System 300 takes the Cops fields
     * and any other value takes the Statis fields. For example, with system 301 the second address
     * field comes from opor_pad2.
     */
    private static IElem odPickupLineAddr = If( 
            Equal( new Calc("system"), 300 ),
            odPickupAddrLineCops,
            odPickupAddrLineStatis );

    /**
     * Block counterpart of odPickupLineAddr, using the same system-300 test. DETAIL_PICKUP draws
     * it in bold at size 1.25.
     */
    private static IElem odPickupBlockAddr = If(
            Equal( new Calc("system"), 300 ),
            odPickupAddrBlockCops,
            odPickupAddrBlockStatis );

    /**
     * Delivery line chooser using the same system-300 test. It is used for next_action 201 in
     * WIDGET, LOAD_SCAN and LIST.
     */
    private static IElem odDeliveryLineAddr = If(
            Equal( new Calc("system"), 300 ),
            odDeliveryAddrLineCops,
            odDeliveryAddrLineStatis );

    /**
     * Delivery block chooser used by DETAIL_DELIVERY. System 300 gives opor_dlrm as the second
     * field and any other value gives opor_dad2.
     */
    private static IElem odDeliveryBlockAddr = If(
            Equal( new Calc("system"), 300 ),
            odDeliveryAddrBlockCops,
            odDeliveryAddrBlockStatis );

    /**
     * One set of disi_pd fields serves as the stop address for disi_ orders. As a result,
     * next_action 204 and 205 show the same address in WIDGET, LOAD_SCAN and LIST.
     */
    private static IElem diLineAddr = AddressLine( new ROVar("disi_pdad"), new ROVar("disi_pdrm"), new ROVar("disi_pdct"), new ROVar("disi_pdst"), new ROVar("disi_pdzp") );

    /**
     * Block form of the disi_pd address, drawn in bold at size 1.25 in the order_type 2 branch of
     * DETAIL_PICKUP.
     */
    private static IElem diBlockAddr = AddressBlock( new ROVar("disi_pdad"), new ROVar("disi_pdrm"), new ROVar("disi_pdct"), new ROVar("disi_pdst"), new ROVar("disi_pdzp") );

    /**
     * Italic literal from template_no_address_info. Every Fallback in this class takes it as its
     * second argument.
     */
    private static IElem addressFallback = Style(S.Italic(),Literal(R.string.template_no_address_info));

    /**
     * Produces output only when pu_loc_instr is present: a line break, an underlined heading, then
     * the instructions indented by 20. The null third argument gives the If no else branch.
     * diLocInstr and puLocInstr read the same variable and differ only in their heading string, so
     * the disi_ layout and the opor_ layout label it differently.
     */
    private static IElem diLocInstr = If( Present(new ROVar("pu_loc_instr")), List( LineBreak(),
            Style( S.Underline(), Literal(R.string.template_instructions_location) ),
            Style( S.Indent(20), Var(new ROVar("pu_loc_instr")))), null);

    /**
     * Same shape as diLocInstr but reads pu_move_instr under the template_instructions_order
     * heading. It is used in the order_type 2 branch of DETAIL_PICKUP.
     */
    private static IElem diMoveInstr = If( Present( new ROVar("pu_move_instr") ), List( LineBreak(),
            Style( S.Underline(), Literal(R.string.template_instructions_order) ),
            Style( S.Indent(20), Var(new ROVar("pu_move_instr")))), null);

    /**
     * Pickup-location section for the opor_ pickup branch of DETAIL_PICKUP and for
     * DETAIL_ROUNDTRIP. It reads the same pu_loc_instr as diLocInstr.
     */
    private static IElem puLocInstr = If( Present(new ROVar("pu_loc_instr")), List( LineBreak(),
            Style( S.Underline(), Literal(R.string.template_instructions_pickup_location) ),
            Style( S.Indent(20), Var(new ROVar("pu_loc_instr")))), null);

    /**
     * Reads pu_move_instr under the order-pickup heading. It appears wherever puLocInstr appears
     * and always comes right after it.
     */
    private static IElem puMoveInstr = If( Present( new ROVar("pu_move_instr") ), List( LineBreak(),
            Style( S.Underline(), Literal(R.string.template_instructions_order_pickup) ),
            Style( S.Indent(20), Var(new ROVar("pu_move_instr")))), null);

    /**
     * Delivery counterpart that reads dl_loc_instr. It is used only by DETAIL_DELIVERY.
     */
    private static IElem dlLocInstr = If( Present(new ROVar("dl_loc_instr")), List( LineBreak(),
            Style( S.Underline(), Literal(R.string.template_instructions_delivery_location) ),
            Style( S.Indent(20), Var(new ROVar("dl_loc_instr")))), null);

    /**
     * Reads dl_move_instr under the order-delivery heading and follows dlLocInstr in
     * DETAIL_DELIVERY.
     */
    private static IElem dlMoveInstr = If( Present( new ROVar("dl_move_instr") ), List( LineBreak(),
            Style( S.Underline(), Literal(R.string.template_instructions_order_delivery) ),
            Style( S.Indent(20), Var(new ROVar("dl_move_instr")))), null);

    /**
     * Tries in two steps. First comes the two-argument ROVar of opor_vehl. with omcd_vhds, then
     * the plain opor_vehl value. When neither is present nothing is emitted, not even a line
     * break. Each branch ends with its own LineBreak, so the row is ended only when it actually
     * prints.
     */
    private static IElem vehicleType = If(
            Present( new ROVar("opor_vehl.", "omcd_vhds") ),
            List(
                    Literal(R.string.template_vehicle_type),
                    Var(new ROVar("opor_vehl.", "omcd_vhds")),
                    LineBreak()),
            If(
                    Present( new ROVar("opor_vehl") ),
                    List(
                            Literal(R.string.template_vehicle_type),
                            Var(new ROVar("opor_vehl")),
                            LineBreak() ),
                    null ) );

    /**
     * One-line pickup phrase: the pickup label, a short time range from opor_purt and opor_purs,
     * the from label, then opor_punm. The caller adds the LineBreak that follows.
     */
    private static IElem odPickupShortDesc = List(
            Literal(R.string.template_pickup),
            TimeRangeShort(new ROVar("opor_purt"), new ROVar("opor_purs")),
            Literal(R.string.template_from),
            Var(new ROVar("opor_punm")));

    /**
     * Same sequence as the short form, but TimeRangeLong also receives Calc pu_date as a third
     * argument. SUMMARY uses it for next_action 200.
     */
    private static IElem odPickupLongDesc =  List(
            Literal(R.string.template_pickup),
            TimeRangeLong(new ROVar("opor_purt"), new ROVar("opor_purs"), new Calc("pu_date")),
            Literal(R.string.template_from),
            Var(new ROVar("opor_punm")));

    /**
     * Delivery phrase built from opor_dlrt, opor_dlrs and opor_dlnm, with the deliver and to
     * labels.
     */
    private static IElem odDeliveryShortDesc = List(
            Literal(R.string.template_deliver),
            TimeRangeShort(new ROVar("opor_dlrt"), new ROVar("opor_dlrs")),
            Literal(R.string.template_to),
            Var(new ROVar("opor_dlnm")) );

    /**
     * Long delivery phrase whose date comes from Calc dl_date. It is used by SUMMARY for
     * next_action 201.
     */
    private static IElem odDeliveryLongDesc =  List(
            Literal(R.string.template_deliver),
            TimeRangeLong(new ROVar("opor_dlrt"), new ROVar("opor_dlrs"), new Calc("dl_date")),
            Literal(R.string.template_to),
            Var(new ROVar("opor_dlnm")) );

    /**
     * Reads the same delivery fields as odDeliveryShortDesc, but uses the drop_first and at
     * labels. It is used for next_action 202.
     */
    private static IElem od1stDropShortDesc = List(
            Literal(R.string.template_drop_first),
            TimeRangeShort(new ROVar("opor_dlrt"), new ROVar("opor_dlrs")),
            Literal(R.string.template_at),
            Var(new ROVar("opor_dlnm")) );

    /**
     * Long first-drop phrase, also dated by Calc dl_date.
     */
    private static IElem od1stDropLongDesc =  List(
            Literal(R.string.template_drop_first),
            TimeRangeLong(new ROVar("opor_dlrt"), new ROVar("opor_dlrs"), new Calc("dl_date")),
            Literal(R.string.template_at),
            Var(new ROVar("opor_dlnm")) );

    /**
     * Second drop takes its times from opor_rtrt and opor_rtrs but its name from opor_punm. This
     * matches the pickup address that the templates show for next_action 203.
     */
    private static IElem od2ndDropShortDesc = List(
            Literal(R.string.template_drop_second),
            TimeRangeShort(new ROVar("opor_rtrt"), new ROVar("opor_rtrs")),
            Literal(R.string.template_to),
            Var(new ROVar("opor_punm")) );

    /**
     * Long second-drop phrase. Its date is Calc dl_date, not pu_date, even though the name is a
     * pickup-side field.
     */
    private static IElem od2ndDropLongDesc =  List(
            Literal(R.string.template_drop_second),
            TimeRangeLong(new ROVar("opor_rtrt"), new ROVar("opor_rtrs"), new Calc("dl_date")),
            Literal(R.string.template_to),
            Var(new ROVar("opor_punm")) );

    /**
     * Pickup phrase for disi_ orders, read from disi_pdrt, disi_pdrs and disi_pdnm.
     */
    private static IElem diPickupShortDesc = List(
        Literal(R.string.template_pickup),
        TimeRangeShort(new ROVar("disi_pdrt"), new ROVar("disi_pdrs")),
        Literal(R.string.template_from),
        Var(new ROVar("disi_pdnm")));

    /**
     * Long disi_ pickup phrase dated by Calc pu_date. SUMMARY picks it when next_action is 204.
     */
    private static IElem diPickupLongDesc = List(
        Literal(R.string.template_pickup),
        TimeRangeLong(new ROVar("disi_pdrt"), new ROVar("disi_pdrs"), new Calc("pu_date")),
        Literal(R.string.template_from),
        Var(new ROVar("disi_pdnm")));

    /**
     * Reads exactly the same disi_pd fields as diPickupShortDesc. Only the deliver and to labels
     * differ.
     */
    private static IElem diDeliveryShortDesc = List(
        Literal(R.string.template_deliver),
        TimeRangeShort(new ROVar("disi_pdrt"), new ROVar("disi_pdrs")),
        Literal(R.string.template_to),
        Var(new ROVar("disi_pdnm")) );

    /**
     * Long disi_ delivery phrase dated by Calc dl_date. SUMMARY uses it for any order_type 2
     * next_action other than 204.
     */
    private static IElem diDeliveryLongDesc = List(
        Literal(R.string.template_deliver),
        TimeRangeLong(new ROVar("disi_pdrt"), new ROVar("disi_pdrs"), new Calc("dl_date")),
        Literal(R.string.template_to),
        Var(new ROVar("disi_pdnm")) );

    /**
     * Emits a piece count, then the weight, then an optional break. Plural supplies
     * template_empty, template_piece and template_pieces as the three count forms. When
     * expected_piece_cnt is present, the weight uses the template_weighing_lowercase lead-in after
     * the count; otherwise it starts with template_weighing_capital. The closing LineBreak depends
     * on Present over both values.
     */
    private static IElem odPiecesWeight = List(
            VarOptionalInt( null, new Calc("expected_piece_cnt"), Plural(R.string.template_empty, R.string.template_piece, R.string.template_pieces) ),
            If( Present( new Calc("expected_piece_cnt") ),
                VarOptional( R.string.template_weighing_lowercase, new ROVar("opor_wght"), R.string.template_empty ),
                VarOptional( R.string.template_weighing_capital, new ROVar("opor_wght"), R.string.template_empty )),
            If( Present( new Calc("expected_piece_cnt"), new ROVar("opor_wght")), LineBreak(), null)
        );

    /**
     * This disi_ version tests the count with Not(Equal(..., 0)) instead of Present. For example,
     * a count of 3 gives the lowercase weight lead-in and a count of 0 gives the capital one. The
     * break is added when the count is not 0 or when disi_wght is present, so with count 0 and no
     * weight there is no break.
     */
    private static IElem diPiecesWeight = List(
        VarOptionalInt( null, new Calc("expected_piece_cnt"), Plural(R.string.template_empty, R.string.template_piece, R.string.template_pieces) ),
        If( Not( Equal(new Calc("expected_piece_cnt"), 0 ) ),
            VarOptional( R.string.template_weighing_lowercase, new ROVar("disi_wght"), R.string.template_empty ),
            VarOptional( R.string.template_weighing_capital, new ROVar("disi_wght"), R.string.template_empty )),
        If( Or(
                Not( Equal(new Calc("expected_piece_cnt"), 0 ) ),
                Present( new ROVar("disi_wght") )),
            LineBreak(), null)
    );

    /**
     * Route code followed by sequence, with no break of its own. Both callers put a LineBreak
     * right after it.
     */
    private static IElem diRouteSeq = List(
        Literal(R.string.template_route),
        Var( new ROVar("disi_rtcd")),
        Literal(R.string.template_sequence),
        Var( new ROVar("disi_seqc")) );

    /**
     * Prints only when disi_rqst is "1" or "2" and at least one of the two signature flags is
     * true. For example, disi_rqst "2" with disi_pdsr true gives the bold recipient text and a
     * break, while disi_rqst "3" prints nothing whatever the flags. Translate maps exactly the two
     * codes that the outer test allows.
     */
    private static IElem diSigType = If(
        And(
                Or( Equal( new ROVar("disi_rqst"), "1" ), Equal( new ROVar("disi_rqst"), "2")),
                Or( Equal( new ROVar("disi_cust5.", "dicb_sreq"), true ), Equal( new ROVar("disi_pdsr"), true ))
            ),
        List(
            Style( S.Bold(), Translate( new ROVar("disi_rqst"), new Match("1", R.string.signature_type_adult), new Match("2", R.string.signature_type_recipient ))),
            LineBreak()
        ),
        null);

    /**
     * For opor_ orders, system 300 leads with the bold control number opor_ctrl and any other
     * system with the bold reference opor_refr. In either case a LineBreak follows. odSecondaryId
     * shows the other identifier.
     */
    private static IElem odPrimaryId = List(
            If(
                    Equal( new Calc("system"), 300 ),
                    List( Literal(R.string.template_control_number), Style( S.Bold(), Var(new ROVar("opor_ctrl"))) ),
                    List( Literal(R.string.template_reference), Style( S.Bold(), Var(new ROVar("opor_refr"))) )
            ),
            LineBreak()
    );

    /**
     * Mirror of odPrimaryId. Under system 300 the reference goes through VarOptional with a
     * newline resource as its third argument. Other systems always print the control-number label
     * and opor_ctrl, followed by a break.
     */
    private static IElem odSecondaryId = If(
            Equal( new Calc("system"), 300 ),
            VarOptional( R.string.template_reference, new ROVar("opor_refr"), R.string.template_newline ),
            List( Literal(R.string.template_control_number), Var( new ROVar("opor_ctrl") ), LineBreak() )
    );

    /**
     * Six separate Ifs on next_action, each with no else branch. For a given value at most one
     * section prints, and a value outside 200 to 205 yields empty content. Each section is a short
     * description, a break, then a one-line address. Cases 202 and 203 name the Cops address
     * fragments directly instead of the system switch.
     */
    public static Template WIDGET = new Template(
      List(
        If(
            Equal( new Calc("next_action"), 200),
            List(
                odPickupShortDesc,
                LineBreak(),
                odPickupLineAddr ),
            null),
        If(
            Equal(new Calc("next_action"), 201),
            List(
                odDeliveryShortDesc,
                LineBreak(),
                odDeliveryLineAddr
            ),
            null),
        If(
            Equal(new Calc("next_action"), 202),
            List(
                od1stDropShortDesc,
                LineBreak(),
                odDeliveryAddrLineCops
            ),
            null),
        If(
            Equal( new Calc("next_action"), 203),
            List(
                od2ndDropShortDesc,
                LineBreak(),
                odPickupAddrLineCops
            ),
            null),
        If(
            Equal( new Calc("next_action"), 204),
            List(
                diPickupShortDesc,
                LineBreak(),
                diLineAddr
            ),
            null),
        If(
            Equal( new Calc("next_action"), 205),
            List(
                diDeliveryShortDesc,
                LineBreak(),
                diLineAddr
            ),
            null)
      )
    );

    /**
     * Covers the same six next_action cases as WIDGET, scaled by 1.2. Each address is indented 20,
     * styled by S.Multi with a foreground and a 0.75 size, and paired with addressFallback. For
     * 201 and 205 only the name (opor_dlnm or disi_pdnm) comes before the address, not the full
     * short description.
     */
    public static Template LOAD_SCAN = new Template (
    
    Style(S.Size(1.2f), 
        List(
            If(
                    Equal( new Calc("next_action"), 200),
                    List( 
                            odPickupShortDesc,
                            LineBreak(),
                            Style(
                                    S.Indent(20),
                                    Style(
                                            S.Multi(S.Fg(0xC0C0C0BB), S.Size(0.75f)),
                                            Fallback(odPickupLineAddr, addressFallback) ) ) ),
                    null ),
            If(
                    Equal( new Calc("next_action"), 201),
                    List(
                            Var(new ROVar("opor_dlnm")),
                            LineBreak(),
                            Style(
                                    S.Indent(20),
                                    Style(
                                            S.Multi(S.Fg(0xC0C0C0BB), S.Size(0.75f)),
                                            Fallback(odDeliveryLineAddr, addressFallback) ))),
                    null ),
            If(
                    Equal(new Calc("next_action"), 202),
                    List(
                            od1stDropShortDesc,
                            LineBreak(),
                            Style(
                                    S.Indent(20),
                                    Style(
                                            S.Multi(S.Fg(0xC0C0C0BB), S.Size(0.75f)),
                                            Fallback(odDeliveryAddrLineCops, addressFallback) ))),
                    null ),
            If(
                    Equal( new Calc("next_action"), 203),
                    List(
                            od2ndDropShortDesc,
                            LineBreak(),
                            Style(
                                    S.Indent(20),
                                        Style(
                                        S.Multi(S.Fg(0xC0C0C0BB), S.Size(0.75f)),
                                        Fallback(odPickupAddrLineCops, addressFallback) ))),
                    null ),
            If(
                    Equal( new Calc("next_action"), 204),
                    List(
                            diPickupShortDesc,
                            LineBreak(),
                            Style(
                                    S.Indent(20),
                                    Style(
                                            S.Multi(S.Fg(0xC0C0C0BB), S.Size(0.75f)),
                                            Fallback(diLineAddr, addressFallback)))),
                    null),
            If(
                    Equal( new Calc("next_action"), 205),
                    List(
                            Var(new ROVar("disi_pdnm")),
                            LineBreak(),
                            Style(
                                    S.Indent(20),
                                    Style(
                                            S.Multi(S.Fg(0xC0C0C0BB), S.Size(0.75f)),
                                            Fallback(diLineAddr, addressFallback)))),
                    null)
    )));

    /**
     * Only disi_pdnm at size 1.2. There is no next_action or order_type check, so it relies on the
     * disi_ variables alone.
     */
    public static Template LOAD_SCAN_NAME = new Template (

        Style(S.Size(1.2f),
                Var(new ROVar("disi_pdnm"))
        )
    );

    /**
     * The disi_ address at 1.2 with an inner 0.8181818. Multiplied, 1.2 × 0.8181818 ≈ 0.98, and
     * LIST uses the same pair of factors for its address rows.
     */
    public static Template LOAD_SCAN_ADDRESS = new Template (

        Style(S.Size(1.2f),
                Style(S.Size(0.8181818f),
                        Fallback(diLineAddr, addressFallback)
                )
        )
    );

    /**
     * Four conditional Styles wrap the content. Each takes a condition, a style and then the
     * element it wraps, and the innermost element is the List of next_action cases. The tests are:
     * cancel_pending true; unseen and working; unseen and not working; seen and working. Seen and
     * not working matches none of them and gets only the outer 1.2 size. When cancel_pending holds
     * together with a seen/working case, both styles wrap the content, with cancel_pending
     * outermost. The body follows WIDGET, with addresses at 0.8181818 plus addressFallback.
     */
    public static Template LIST = new Template(
        Style( S.Size(1.2f),
        Style( Equal( new Calc("cancel_pending"), true ), S.Multi( S.Bold(), S.Fg( 0xffff0000)), 
        Style( And( Equal( new Calc("seen"), false ), Equal( new Calc("working"), true )), S.Multi( S.Bold(), S.Fg( 0xff00ff00) ),
        Style( And( Equal( new Calc("seen"), false ), Equal( new Calc("working"), false )), S.Multi( S.Bold(), S.Fg( 0xffffffff) ),
        Style( And( Equal( new Calc("seen"), true ), Equal( new Calc("working"), true )), S.Fg( 0xff00c800), 
        List(
            If(
                Equal( new Calc("next_action"), 200),
                List(
                    odPickupShortDesc,
                    LineBreak(),
                    Style( 
                            S.Size(0.8181818f),
                            Fallback(odPickupLineAddr, addressFallback) ) ),
                null),
            If(
                Equal( new Calc("next_action"), 201),
                List(
                        odDeliveryShortDesc,
                        LineBreak(),
                        Style(
                                S.Size(0.8181818f),
                                        Fallback(odDeliveryLineAddr, addressFallback) )),
                null ),
            If(
                        Equal(new Calc("next_action"), 202),
                        List(
                            od1stDropShortDesc,
                            LineBreak(),
                            Style(
                                S.Size(0.8181818f),
                                    Fallback(odDeliveryAddrLineCops, addressFallback) )),
                        null ),
            If(
                    Equal( new Calc("next_action"), 203),
                    List(
                        od2ndDropShortDesc,
                        LineBreak(),
                        Style(
                            S.Size(0.8181818f),
                            Fallback(odPickupAddrLineCops, addressFallback) )),
                    null ),
             If(
                            Equal( new Calc("next_action"), 204),
                            List(
                                diPickupShortDesc,
                                LineBreak(),
                                Style(
                                        S.Size(0.8181818f),
                                                Fallback(diLineAddr, addressFallback) )),
                            null),
              If(
                                Equal( new Calc("next_action"), 205),
                                List(
                                    diDeliveryShortDesc,
                                    LineBreak(),
                                    Style(
                                            S.Size(0.8181818f),
                                                    Fallback(diLineAddr, addressFallback) )),
                                null)
                               ) ) ) ) ) ) );

    /**
     * Header chosen by order_type. A value of 2 builds the disi_ block: disi_unid, route and
     * sequence, disi_cust5. customer fields, service level, pieces, signature type, optional
     * reference, BOL and COD lines, and instructions. Any other value builds the opor_ block.
     * VarFirstOf tries omcd_svln before omcd_svsn. In the opor_ block, order_type 0 labels
     * opor_reqb as ordered-by and other values label it as caller, and an opor_rsvc value adds a
     * second service-level row. System 301 adds the opor_tpos translation for codes "1" to "10"
     * and, when opor_hazm is true, the hazmat text.
     */
    public static Template DETAIL_PREAMBLE = new Template(
            If(
                    Equal( new Calc("order_type"), 2 ),
                    List(
                            Literal(R.string.template_control_number),
                            Style( S.Bold(), Var( new ROVar("disi_unid") ) ),
                            LineBreak(),
                            diRouteSeq,
                            LineBreak(),
                            Literal(R.string.template_for),
                            Var( new ROVar("disi_cust5.", "arcu_cnam") ),
                            LineBreak(),
                            If(
                                    Present( new ROVar("disi_ordb"), new ROVar("disi_cust5.", "arcu_lphx") ),
                                    List(
                                            VarOptional(
                                                    R.string.template_ordered_by,
                                                    new ROVar("disi_ordb"),
                                                    R.string.template_empty ),
                                            VarOptional(
                                                    R.string.template_ext_padboth,
                                                    new ROVar("disi_cust5.", "arcu_lphx"),
                                                    R.string.template_empty ),
                                            LineBreak()),
                                    null ),
                            Literal(R.string.template_service_level),
                            Style( S.Bold(), VarFirstOf( new ROVar("disi_pdty.", "omcd_svln"), new ROVar("disi_pdty.", "omcd_svsn") ) ),
                            LineBreak(),
                            diPiecesWeight,
                            diSigType,
                            LineBreak(),
                            VarOptional(
                                    R.string.template_reference,
                                    new ROVar("disi_cref"),
                                    R.string.template_newline),
                            VarOptional(
                                    R.string.template_abrv_bol,
                                    new ROVar("disi_boln"),
                                    R.string.template_newline),
                            VarOptional(
                                    R.string.template_abrv_cod,
                                    new ROVar("disi_coda"),
                                    R.string.template_newline),
                            If(
                                    Present( new ROVar("cust_instr") ),
                                    List(
                                            Style( S.Underline(), Literal(R.string.template_customer_instructions )),
                                            Style( S.Indent(20),  Var(new ROVar("cust_instr"))),
                                            LineBreak() ),
                                    null ) ),
                    List( // statis
                            odPrimaryId,
                            Literal(R.string.template_for),
                            Var( new ROVar("opor_cnam") ),
                            LineBreak(),
                            If( Present( new ROVar("opor_reqb"), new ROVar("opor_cust.", "arcu_lphx") ),
                                    List( 
                                            If( Equal( new Calc("order_type"), 0 ), 
                                            Literal(R.string.template_ordered_by),
                                            Literal(R.string.template_caller)), 
                                            Var( new ROVar("opor_reqb") ),
                                            VarOptional( R.string.template_ext_padboth, new ROVar("opor_cust.", "arcu_lphx"), R.string.template_empty),
                                            LineBreak() ),
                                null),                                                        
                            VarOptional( R.string.template_dispatched_by, new ROVar("opor_dspr"), R.string.template_newline),
                            Literal(R.string.template_service_level),
                            Style( S.Bold(), VarFirstOf( new ROVar("opor_svct.", "omcd_svln"), new ROVar("opor_svct.", "omcd_svsn")) ),
                            LineBreak(),
                            If( Present( new ROVar("opor_rsvc") ),
                                List( 
                                        Literal(R.string.template_service_level_rt),
                                        Style( S.Bold(), VarFirstOf(new ROVar("opor_rsvc.", "omcd_svln"), new ROVar("opor_rsvc.", "omcd_svsn"))),
                                        LineBreak()),
                                null),
                            If( Equal( new Calc("system"), 301),
                                List(
                                        Literal(R.string.template_type_of_service),
                                        Translate( new ROVar("opor_tpos"), 
                                            new Match("1", R.string.template_svctype_pu), 
                                            new Match("2", R.string.template_svctype_lh),
                                            new Match("3", R.string.template_svctype_dl), 
                                            new Match("4", R.string.template_svctype_dtd),
                                            new Match("5", R.string.template_svctype_pulh), 
                                            new Match("6", R.string.template_svctype_pudl),
                                            new Match("7", R.string.template_svctype_dllh),
                                            new Match("8", R.string.template_svctype_pudllh),
                                            new Match("9", R.string.template_svctype_misc), 
                                            new Match("10", R.string.template_svctype_tr)), 
                                        LineBreak(),
                                        If( Equal( new ROVar("opor_hazm"), true ),
                                            List(
                                                    Literal(R.string.template_order_contains),
                                                    Style( S.Bold(), Literal(R.string.template_hazmat_caps) )),
                                            null                                 
                                        )), null),
                            vehicleType,
                            odPiecesWeight,
                            odSecondaryId,
                            VarOptional(R.string.template_abrv_bol, new ROVar("opor_boln"), R.string.template_newline),
                            VarOptional(R.string.template_abrv_hawb, new ROVar("opor_hawb"), R.string.template_newline),
                            VarOptional(R.string.template_abrv_mawb, new ROVar("opor_mawb"), R.string.template_newline),
                            VarOptional(R.string.template_abrv_cod, new ROVar("opor_coda"), R.string.template_newline),
                            If(
                                    Present( new ROVar("cust_instr") ), 
                                    List(
                                            Style( S.Underline(), Literal(R.string.template_customer_instructions)),
                                            Style( S.Indent(20),  Var(new ROVar("cust_instr"))),
                                            LineBreak() ),
                                    null ) ) ) 
            );

    /**
     * For order_type 2 the heading depends on next_action: 204 gives pickup and any other value
     * gives deliver, then disi_pd fields follow with diBlockAddr in bold at 1.25. Otherwise a
     * conditional Style applies S.Fg only while next_action is 200 and wraps the opor_ pickup
     * section. In that branch, system 301 adds the opor_orig line. In both branches, the break
     * after the time range appears only when Present holds for the ts and px pair that follows.
     */
    public static Template DETAIL_PICKUP = new Template(
            If (
                Equal( new Calc("order_type"), 2),
                List( // deliveries
                If (
                        Equal( new Calc("next_action"), 204),
                        Literal(R.string.template_pickup),
                        Literal(R.string.template_deliver)
                ),
                TimeRangeLong(new ROVar("disi_pdrt"), new ROVar("disi_pdrs"), new Calc("pu_date")),
                If (
                        Present( new ROVar("disi_pdts"), new ROVar("disi_pdpx") ),
                        LineBreak(),
                        null ),
                VarOptional( R.string.template_see, new ROVar("disi_pdts"), R.string.template_space ),
                VarOptional( R.string.template_ext_padright, new ROVar("disi_pdpx"), R.string.template_empty ),
                VarOptional( R.string.template_newline, new ROVar("disi_pdnm"), R.string.template_empty ),
                LineBreak(), 
                Fallback(
                        Style( S.Multi( S.Bold(), S.Size(1.25f)), diBlockAddr),
                        addressFallback),
                diLocInstr,
                diMoveInstr), 
                Style( // stadis pickups
                        Equal( new Calc("next_action"), 200),
                        S.Fg(0xFFFFFFFF),
                        Literal(R.string.template_pickup),
                        TimeRangeLong(new ROVar("opor_purt"), new ROVar("opor_purs"), new Calc("pu_date")),
                        If(
                                Present( new ROVar("opor_puts"), new ROVar("opor_pupx") ),
                                LineBreak(),
                                null ),
                        VarOptional( R.string.template_see, new ROVar("opor_puts"), R.string.template_space ),
                        VarOptional( R.string.template_ext_padright, new ROVar("opor_pupx"), R.string.template_empty ),
                        VarOptional( R.string.template_newline, new ROVar("opor_punm"), R.string.template_empty ),
                        LineBreak(),
                        Fallback(
                                Style(S.Multi(S.Bold(), S.Size(1.25f)), odPickupBlockAddr),
                                addressFallback ),
                        If(
                                Equal( new Calc("system"), 301),
                                VarOptional( R.string.template_origin, new ROVar("opor_orig"), R.string.template_empty),
                                null),
                        puLocInstr,
                        puMoveInstr)
                ) );

    /**
     * Built with the no-argument Template constructor, so it holds no elements.
     */
    public static Template DETAIL_MIDDLE = new Template();

    /**
     * Applies only to opor_ orders: order_type 2 gives null, because the disi_ stop is shown by
     * DETAIL_PICKUP. The foreground style applies when next_action is 201 or 202. When opor_rsvc
     * is present the heading is the first-drop label; otherwise it is deliver. TimeRangeLong gets
     * the ROVar opor_dlrd as its date rather than a Calc. The name line takes a literal "\n"
     * prefix and a null suffix instead of resource ids.
     */
    public static Template DETAIL_DELIVERY = new Template (
             If(
                     Equal( new Calc("order_type"),2 ),
                     null,
                     Style ( Or( Equal( new Calc("next_action"),201 ), Equal( new Calc("next_action"),202 )),
                             S.Fg(0xFFFFFFFF),
                             If(
                                     Present( new ROVar("opor_rsvc")),
                                     Literal(R.string.template_drop_first),
                                     Literal(R.string.template_deliver)
                             ),
                             TimeRangeLong(new ROVar("opor_dlrt"), new ROVar("opor_dlrs"), new ROVar("opor_dlrd")),
                             If(
                                     Present( new ROVar("opor_dlts"),new ROVar("opor_dlpx")),
                                     LineBreak(),
                                     null ),
                             VarOptional( R.string.template_see, new ROVar("opor_dlts"), R.string.template_space ),
                             VarOptional( R.string.template_ext_padright, new ROVar("opor_dlpx"), R.string.template_empty ),
                             VarOptional( "\n", new ROVar("opor_dlnm"), null ),
                             LineBreak(), 
                             Fallback(
                                     Style(S.Multi(S.Bold(), S.Size(1.25f)), odDeliveryBlockAddr),
                                     addressFallback ),
                             If(
                                     Equal( new Calc("system"), 301),
                                     VarOptional( R.string.template_destination, new ROVar("opor_dest"), R.string.template_empty),
                                     null),
                             dlLocInstr,
                             dlMoveInstr) ) );

    /**
     * Built with the no-argument constructor, so it holds no elements.
     */
    public static Template DETAIL_POSTSCRIPT = new Template();


    /**
     * Prints only when opor_rsvc is present, which is the same test that switches
     * DETAIL_DELIVERY's heading to the first-drop label. It reads pickup-side fields throughout:
     * opor_puts, opor_pupx, opor_punm, odPickupAddrBlockCops and the pickup instruction sections.
     * Its times come from opor_rtrt and opor_rtrs, dated by Calc dl_date.
     */
    public static Template DETAIL_ROUNDTRIP = new Template(
            If( Present( new ROVar("opor_rsvc") ),
                Style (
                        Equal( new Calc("next_action"), 203 ), // round trip delivery
                        S.Fg(0xFFFFFFFF),
                        Literal(R.string.template_drop_second),
                        TimeRangeLong(new ROVar("opor_rtrt"), new ROVar("opor_rtrs"), new Calc("dl_date")),
                        If(
                                Present( new ROVar("opor_puts"),new ROVar("opor_pupx") ),
                                LineBreak(),
                                null ),
                        VarOptional( R.string.template_see, new ROVar("opor_puts"), R.string.template_space ),
                        VarOptional( R.string.template_ext_padright, new ROVar("opor_pupx"), R.string.template_empty ),
                        VarOptional( "\n", new ROVar("opor_punm"), null),
                        LineBreak(), 
                        Fallback(
                                Style(
                                        S.Multi(S.Bold(), S.Size(1.25f)),
                                        odPickupAddrBlockCops),
                                addressFallback ),
                        puLocInstr,
                        puMoveInstr), 
                null) 
                );

    /**
     * Built with the no-argument constructor and holds no elements.
     */
    public static Template DETAIL_POSTROUNDTRIP = new Template();

    /**
     * The top-level List has three parts. First, an ID block chosen by order_type: disi_unid for
     * 2, otherwise opor_ctrl plus an optional opor_refr. Second, four next_action Ifs for 200 to
     * 203 on opor_ fields, each giving a long description, the see and extension pair with a
     * conditional break, then odPiecesWeight. Third, an order_type 2 section with no separate
     * next_action test. For example, order_type 2 with next_action 205 prints disi_unid,
     * diDeliveryLongDesc, route and sequence, signature type, see and extension, then pieces and
     * weight.
     */
    public static Template SUMMARY = new Template(
            List(
                If (
                        Equal( new Calc("order_type"), 2 ),
                        List(
                                Literal(R.string.template_control_number),
                                Style( S.Bold(), Var( new ROVar("disi_unid") ) ),
                                LineBreak() ),
                        List(
                                Literal(R.string.template_control_number), // stadis assumed
                                Style( S.Bold(), Var( new ROVar("opor_ctrl") ) ),
                                LineBreak(),
                                VarOptional(R.string.template_reference, new ROVar("opor_refr"), R.string.template_newline))),

                If (
                        Equal( new Calc("next_action"), 200),
                        List(
                            odPickupLongDesc,
                            LineBreak(),
                            VarOptional( R.string.template_see, new ROVar("opor_puts"), R.string.template_space ),
                            VarOptional( R.string.template_ext_padright, new ROVar("opor_pupx"), R.string.template_empty ),
                            If(
                                    Present( new ROVar("opor_puts"), new ROVar("opor_pupx") ),
                                    LineBreak(),
                                    null ),
                            odPiecesWeight
                        ),
                        null),
                 If (
                         Equal( new Calc("next_action"), 201),
                            List(
                                    odDeliveryLongDesc,
                                    LineBreak(),
                                    VarOptional( R.string.template_see, new ROVar("opor_dlts"), R.string.template_space ),
                                    VarOptional( R.string.template_ext_padright, new ROVar("opor_dlpx"), R.string.template_empty ),
                                    If(
                                            Present( new ROVar("opor_dlts"), new ROVar("opor_dlpx") ),
                                            LineBreak(),
                                            null ),
                                    odPiecesWeight
                         ),
                         null),
                 If (
                         Equal( new Calc("next_action"), 202),
                         List(
                                 od1stDropLongDesc,
                                 LineBreak(),
                                 VarOptional( R.string.template_see, new ROVar("opor_dlts"), R.string.template_space ),
                                 VarOptional( R.string.template_ext_padright, new ROVar("opor_dlpx"), R.string.template_empty ),
                                 If(
                                         Present( new ROVar("opor_dlts"), new ROVar("opor_dlpx") ),
                                         LineBreak(),
                                         null ),
                                 odPiecesWeight),
                         null),
                 If (
                         Equal( new Calc("next_action"), 203),
                         List(
                                 od2ndDropLongDesc,
                                 LineBreak(),
                                 VarOptional( R.string.template_see, new ROVar("opor_puts"), R.string.template_space ),
                                 VarOptional( R.string.template_ext_padright, new ROVar("opor_pupx"), R.string.template_empty ),
                                 If(
                                         Present( new ROVar("opor_puts"), new ROVar("opor_pupx") ),
                                         LineBreak(),
                                         null ),
                                 odPiecesWeight),
                         null) ),
            If (
                    Equal( new Calc("order_type"), 2 ),
                        List(
                             If (
                                     Equal( new Calc("next_action"), 204),
                                     diPickupLongDesc,
                                     diDeliveryLongDesc),
                             LineBreak(),
                             diRouteSeq,
                             LineBreak(),
                             diSigType,
                             VarOptional( R.string.template_see, new ROVar("disi_pdts"), R.string.template_space ),
                             VarOptional( R.string.template_ext_padright, new ROVar("disi_pdpx"), R.string.template_empty ),
                             If(
                                     Present( new ROVar("disi_pdts"), new ROVar("disi_pdpx") ),
                                     LineBreak(),
                                     null ),
                             diPiecesWeight ), 
                        null )
            );




}
