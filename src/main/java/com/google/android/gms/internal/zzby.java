/*
 * A mutable holder of package-private long fields with no methods or constructor, so every word
 * starts at zero and code in this package reads and writes the words directly; nothing here checks
 * or orders that access. Because the fields are rewritten in place, an instance keeps whatever the
 * last round left, and sharing one instance between runs carries that state over.
 */
package com.google.android.gms.internal;

/**
 * The state words that ll rewrites in place, one round at a time. Each word holds one bit of every
 * lane, so a round works on all lanes at once.
 */
final class zzby {
    long zzlU, zzlV, zzlW, zzlX, zzlY, zzlZ, zzmA, zzmB, zzmC, zzmD,
         zzmE, zzmF, zzmG, zzmH, zzmI, zzmJ, zzmL, zzmN, zzmO, zzmP,
         zzmQ, zzmR, zzmS, zzmT, zzmU, zzmV, zzmW, zzmX, zzmY, zzmZ,
         zzma, zzmb, zzmc, zzmd, zzme, zzmf, zzmg, zzmh, zzmi, zzmj,
         zzmk, zzml, zzmm, zzmn, zzmo, zzmq, zzmr, zzmt, zzmu, zzmv,
         zzmw, zzmx, zzmy, zzmz, zznB, zznC, zznD, zznE, zznF, zznH,
         zznI, zznJ, zznK, zznL, zznM, zznN, zznO, zznP, zznQ, zznR,
         zznS, zznT, zznU, zznV, zznW, zznX, zznY, zzna, zznb, zznc,
         zznd, zzne, zznf, zzng, zznh, zzni, zznj, zznk, zznl, zznm,
         zznn, zzno, zznp, zznq, zznr, zzns, zznt, zznu, zznv, zznw,
         zznx, zzny, zzoA, zzoB, zzoC, zzoD, zzoE, zzoF, zzoG, zzoH,
         zzoI, zzoJ, zzoK, zzoL, zzoN, zzoO, zzoP, zzoQ, zzoR, zzoS,
         zzoT, zzoV, zzoW, zzoX, zzoY, zzoZ, zzoa, zzob, zzoc, zzod,
         zzoe, zzof, zzog, zzoi, zzoj, zzok, zzol, zzom, zzon, zzoo,
         zzop, zzoq, zzor, zzos, zzot, zzou, zzov, zzow, zzox, zzoy,
         zzoz, zzpa, zzpb, zzpc;
}
