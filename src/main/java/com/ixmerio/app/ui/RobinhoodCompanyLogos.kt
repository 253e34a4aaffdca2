/*
 * Looks up a hand-reviewed logo for a stock and answers two display questions from it: which image
 * URL to use, and whether that image wants a dark backdrop. A read-only map, keyed by ticker
 * symbol, holds one reviewed entry per symbol. A private lookup turns a Stock into an entry only
 * after four checks pass: the symbol is in the map, the stock id matches the entry's asset id, the
 * stock has exactly one deployment, and that deployment's chain and contract address match. The
 * two public functions each run that lookup again and read one field from the result, so an entry
 * is never used when any check fails.
 */
package com.ixmerio.app.ui

import com.ixmerio.core.stock.Stock

/**
 * Read-only map from ticker symbol to a ReviewedRobinhoodCompanyLogo built from four positional
 * values. The lookup below reads those values as assetId, contract, url and darkBackground. Keys
 * are upper-case, and the lookup compares them exactly, so an entry's key must match Stock.symbol
 * character for character. The entries are sorted by symbol, and each key is strictly greater than
 * the one before it, so no symbol repeats. mapOf would keep only the last value for a repeated key
 * and raise no error, so keep the order when adding a row. A row only takes effect once its asset
 * id and contract also match a real stock.
 */
private val robinhoodCompanyLogos = mapOf(
    "AAOI" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000a47bbc4c8a0b4f44a6d1aff3242b3088", "0x521cf887e6531c6f667b5bc4d896e5d9bfe8eb2e", "https://financialmodelingprep.com/image-stock/AAOI.png", false),
    "AAPL" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000c2425be3658540dd8e2424cbf3c5c649", "0xaf3d76f1834a1d425780943c99ea8a608f8a93f9", "https://financialmodelingprep.com/image-stock/AAPL.png", false),
    "ABCL" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000cbe64873637849e38e848d35826726d4", "0x3139d77ace0cbaa5bdfd38bd1f1911a794af0b0e", "https://financialmodelingprep.com/image-stock/ABCL.png", false),
    "ADBE" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000d44f85ce72274d6e867a54fa2f4009cb", "0x232b8ed6377be97813853b0ac104c4cda8378d1b", "https://financialmodelingprep.com/image-stock/ADBE.png", false),
    "AEHR" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000000747a25837b6475c8da1a66b7d036988", "0x5f604fba1162193a4388a5dfa56f556f3e133cc2", "https://financialmodelingprep.com/image-stock/AEHR.png", false),
    "AEIS" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000a705ceeae1b44d8981ab86169e52891e", "0xfaf9cb261b5fcc1f404bb10cd39c5c6c1974e612", "https://financialmodelingprep.com/image-stock/AEIS.png", false),
    "ALAB" to ReviewedRobinhoodCompanyLogo("0x0000000000000000000000000000000069bc82da7c264394bdf6b23c8b0cd399", "0x748c32c3ca24edf31ea597db1f3d330a7a6da3dc", "https://financialmodelingprep.com/image-stock/ALAB.png", false),
    "AMAT" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000a98d1e2ff1ea4e54a538680595585902", "0x36046893810a7e7fce501229d57dc3fc8c8716d0", "https://financialmodelingprep.com/image-stock/AMAT.png", false),
    "AMBA" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000009148f90c74194b4ab333453c9ddaccbf", "0x99d9d8663545151603863c5acbd6fc3218899009", "https://financialmodelingprep.com/image-stock/AMBA.png", false),
    "AMC" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000c40c1aabe3514588ae86defffe868021", "0x05a3d1cd21d0c88145e82600e62e7e496e0f222b", "https://financialmodelingprep.com/image-stock/AMC.png", false),
    "AMD" to ReviewedRobinhoodCompanyLogo("0x0000000000000000000000000000000086aeaac3c7d9422c90f6fd41aff0eaf7", "0x86923f96303d656e4aa86d9d42d1e57ad2023fdc", "https://financialmodelingprep.com/image-stock/AMD.png", false),
    "AMKR" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000efb0e40b668c4b92876632971560e252", "0xdd356aa38f40a7b7076755ac854b6fbb1f0d305b", "https://financialmodelingprep.com/image-stock/AMKR.png", false),
    "AMZN" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000004f508d5e2a7042299694d85c2f362ad2", "0x12f190a9f9d7d37a250758b26824b97ce941bf54", "https://financialmodelingprep.com/image-stock/AMZN.png", true),
    "ANET" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000b423c47a2fed4814a7f1c3c05e1dcb97", "0x28babd556b60e53663b8615036479a29c2cdd1bf", "https://financialmodelingprep.com/image-stock/ANET.png", true),
    "APLD" to ReviewedRobinhoodCompanyLogo("0x0000000000000000000000000000000004a960b45163413698f0f69b5454785d", "0xb8dbf92f9741c9ac1c32115e78581f23509916fd", "https://financialmodelingprep.com/image-stock/APLD.png", false),
    "APP" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000a27266921f864cf2aa69baad4124d11f", "0xa249baf1063af884807c1e1400aef7784836917e", "https://financialmodelingprep.com/image-stock/APP.png", true),
    "ASML" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000f6e013126d524981acc9df053b0c19ea", "0x47f93d52cbec7c6d2cfc080e154002370a60daea", "https://financialmodelingprep.com/image-stock/ASML.png", false),
    "ASTS" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000778bc606b4504ca0babd4e171d5262ee", "0x1af6446f07eb1d97c546afc8c9544cbdf3ad5137", "https://financialmodelingprep.com/image-stock/ASTS.png", false),
    "AUR" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000c0c36a7e53234128bcb2e369ebc065c2", "0x373c06c4f7bde527d7dae4ba169e42b55e393ced", "https://financialmodelingprep.com/image-stock/AUR.png", false),
    "AVAV" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000f7eed20de20b4d05851c48313f1701b7", "0xf6290b5e7c26502e2da514c31509849718ea76a5", "https://financialmodelingprep.com/image-stock/AVAV.png", true),
    "AVGO" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000001bbb45628de84cb2917abd26680c7ab9", "0x156e175dd063a8ce274c50654ef40e0032b3fbcf", "https://financialmodelingprep.com/image-stock/AVGO.png", false),
    "AXON" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000cdf9557e169847919e821c0a7bbb4fd3", "0xc27dbd474af5181c5a8777903690d8d262d12648", "https://financialmodelingprep.com/image-stock/AXON.png", true),
    "AXTI" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000005756ed74636b4fb7a1cb3bbdbd18eb64", "0x141eea040c2250eec0314e336975e81f85f6585e", "https://financialmodelingprep.com/image-stock/AXTI.png", false),
    "BA" to ReviewedRobinhoodCompanyLogo("0x0000000000000000000000000000000047129a8e0f8f4091841e4004bfa08013", "0x4d21483a44bf67a86b77e3da301411880797d452", "https://financialmodelingprep.com/image-stock/BA.png", true),
    "BABA" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000006ef9da606f504495ad7de6a7a58b87cd", "0xad25ac6c84d497db898fa1e8387bf6af3532a1c4", "https://financialmodelingprep.com/image-stock/BABA.png", false),
    "BB" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000551774850f194601b6cdefc8c802696d", "0x48e39e56acdba37b09020c0b734a613c9a2f100a", "https://financialmodelingprep.com/image-stock/BB.png", true),
    "BE" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000d73a53e43ed744d4b5d42c5293ba51ad", "0x822cc93ffd030293e9842c30bbd678f530701867", "https://financialmodelingprep.com/image-stock/BE.png", false),
    "BULL" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000006b598b911bbf43ee8ca6be4dd7267f6d", "0xcef9027c7d6985b85f0ba431125073529a947a68", "https://financialmodelingprep.com/image-stock/BULL.png", false),
    "CBRS" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000002e030d9bc86c45e2b9e02418dd312548", "0x5c90450bbb4273d7b2f17cf6917aeb237a569679", "https://financialmodelingprep.com/image-stock/CBRS.png", false),
    "CCL" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000001cf204e4aa464340bf2e68461ff6d8d3", "0x9651342cea770ae9a2969ba2a52611523146aef9", "https://financialmodelingprep.com/image-stock/CCL.png", false),
    "CEG" to ReviewedRobinhoodCompanyLogo("0x0000000000000000000000000000000068576a5b6aee4a6bbc9f0d91f47e3918", "0xae517a2903e68bd929dfd15be875f8369d53e94a", "https://financialmodelingprep.com/image-stock/CEG.png", true),
    "CELH" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000e5c73eb672384c37ab8554f9ebe3131a", "0x8cf07c5a878945185d327aaa6e33faa95f95e7bf", "https://financialmodelingprep.com/image-stock/CELH.png", false),
    "CIEN" to ReviewedRobinhoodCompanyLogo("0x0000000000000000000000000000000003bd94e037654c6a9828af2137edd3c3", "0x44f6d488021f8233b9416294d1fe9b1fee28382d", "https://financialmodelingprep.com/image-stock/CIEN.png", false),
    "CLOV" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000006e6855f045c84b9cabd44da9108be2f8", "0x62200915e7deab1ec7f79fb246dadbb80eacddd0", "https://financialmodelingprep.com/image-stock/CLOV.png", false),
    "CLS" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000819d5f213b4746e79145d1fc118dcfed", "0xbf449977089c718c004a66c554b26b94ef3ad4de", "https://financialmodelingprep.com/image-stock/CLS.png", false),
    "CLSK" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000730835cf25474184af89c27075a82be1", "0xcbb95bbf36099d34da091dc6fa6f49efa257cee3", "https://financialmodelingprep.com/image-stock/CLSK.png", true),
    "COHR" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000bf2748d148654427a4034359cbfb6f91", "0x92f9f459f1a9a5ad266b182be7bffd1c6c666894", "https://financialmodelingprep.com/image-stock/COHR.png", false),
    "COIN" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000970b46dbdece4ae4958a53815e62a85a", "0x6330d8c3178a418788df01a47479c0ce7ccf450b", "https://financialmodelingprep.com/image-stock/COIN.png", false),
    "COST" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000e0e44220991548d0b030699e3062c2a7", "0x4ea005168d7f09a7a0ba9d1def21a479950e44c2", "https://financialmodelingprep.com/image-stock/COST.png", false),
    "CRCL" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000005047f8f8a1a34a9ebee52a4155570807", "0xdf0992e440dd0be65bd8439b609d6d4366bf1cb5", "https://financialmodelingprep.com/image-stock/CRCL.png", false),
    "CRDO" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000008e29de423e4b4105b3644e645fda354a", "0x4d67253bc223e6b0e104f1084c1fb2b669ddc41b", "https://financialmodelingprep.com/image-stock/CRDO.png", false),
    "CRM" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000022015c295294037bfe416d3e45327b9", "0xd95b44124e475743a7589e68f3d74008a5536d44", "https://financialmodelingprep.com/image-stock/CRM.png", false),
    "CRWD" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000001adecf2c6a3749f9873b8926b5977c0a", "0xea72ecca2d0f6bfa1394dbbcff85b52cd4233931", "https://financialmodelingprep.com/image-stock/CRWD.png", false),
    "CRWV" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000007f48cdbfaced4ff4b34fbc832f449c33", "0x5f10a1c971b69e47e059e1dc91901b59b3fb49c3", "https://financialmodelingprep.com/image-stock/CRWV.png", false),
    "CSCO" to ReviewedRobinhoodCompanyLogo("0x0000000000000000000000000000000052b1bd2848fd4837baefc662660c6b28", "0xf543967eebb6f1917992ef0e68de63ab07a5a0da", "https://financialmodelingprep.com/image-stock/CSCO.png", false),
    "CTSH" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000b5fe9845954e479aa8519666c3f56476", "0x63d5a3b6939a33f1e75d8bcd85759858239600db", "https://financialmodelingprep.com/image-stock/CTSH.png", false),
    "CVNA" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000551774b7a07e4f24a8901f266c16a86d", "0xa4f319104089fe321dc8093c6e707d4fe190a988", "https://financialmodelingprep.com/image-stock/CVNA.png", false),
    "DDOG" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000d4bd519623e545bf91b7ea590c66801e", "0x27c99fbde9d0d2aa4f4bfb4943f237843ddf6958", "https://financialmodelingprep.com/image-stock/DDOG.png", false),
    "DELL" to ReviewedRobinhoodCompanyLogo("0x0000000000000000000000000000000014eaef73a2c44d62b7952cfd0a44ff51", "0x941ae714ec6d8130c7b75d67160ca08f1e7d11dd", "https://financialmodelingprep.com/image-stock/DELL.png", false),
    "DJT" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000d8a566c761e845fc8adffb9b2295c3ee", "0x1d11f0496982706c5e14a514d4e79f2e6bde4516", "https://financialmodelingprep.com/image-stock/DJT.png", false),
    "DOCN" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000dfb6ab4d0e0f4cc5bff6d60396755b5f", "0xc02f12b9fe9e707079ec0d546f3050d3f6c1f8bd", "https://financialmodelingprep.com/image-stock/DOCN.png", false),
    "ELF" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000004ed544ce43734899971a27f98af8972e", "0x39ec44bee4f6a116c6f9b8de566848a985c53c60", "https://financialmodelingprep.com/image-stock/ELF.png", true),
    "EWT" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000d198f900bc014be980442c67f2444460", "0x1c690498150252222c275a5ced69d3a6b1f52d5e", "https://financialmodelingprep.com/image-stock/EWT.png", false),
    "EWY" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000008a8710f26e424b2dbc1f6b5de9f267b8", "0x7f0abef0c07280f82c6a08ead09ded6bae2c13fc", "https://financialmodelingprep.com/image-stock/EWY.png", false),
    "F" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000952cedaaab6e4593b884e68a4efbf481", "0x25c288e6d899b9bc30160965ad9644c67e73be0c", "https://financialmodelingprep.com/image-stock/F.png", false),
    "FICO" to ReviewedRobinhoodCompanyLogo("0x0000000000000000000000000000000021d840250ab344d198503610448348fe", "0xa48f22a46c0f1c46ca7d111cb6c137c271987180", "https://financialmodelingprep.com/image-stock/FICO.png", false),
    "FIG" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000008616857c3143457db8534cc7ccac1420", "0x41f4267525a8aff329540ef24fd83d9044758b33", "https://financialmodelingprep.com/image-stock/FIG.png", false),
    "FISV" to ReviewedRobinhoodCompanyLogo("0x0000000000000000000000000000000053906f8ddb574007aea297c4467f567b", "0x9ece29a4a2397c0a35fb5fa8ee2b9509130a98cc", "https://financialmodelingprep.com/image-stock/FISV.png", false),
    "FIX" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000000ca816dd2ffb4c279c52c5fa87bd431e", "0x93dbb1d2dc5d63f4abacff30485273f538df68ac", "https://financialmodelingprep.com/image-stock/FIX.png", false),
    "FLNC" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000dceece67a8c740f180047f65ccb4c44a", "0x282e87451e10fa6679bc7d76c69be44cd3fc777c", "https://financialmodelingprep.com/image-stock/FLNC.png", true),
    "FLY" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000450b2a4327ce4062b527224efc49589a", "0x03bc731ffb162cdd7b98d3c6542bfc291126075d", "https://financialmodelingprep.com/image-stock/FLY.png", false),
    "FTNT" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000d246e0e1cfa541deb327dcae22f1328a", "0x3fb8976980d486084b2eb4a404bd12e72823958f", "https://financialmodelingprep.com/image-stock/FTNT.png", false),
    "FUTU" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000002e3b98468b2d49bea9b69a2b92228fa6", "0xeb30663bdff0622ef4e4e5cbb4e975f19f33f51d", "https://financialmodelingprep.com/image-stock/FUTU.png", false),
    "GE" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000289ac6c307ef486d8201efa27fa14d63", "0x63b814ddbd6bf339f25fed8c36158a008d5b373e", "https://financialmodelingprep.com/image-stock/GE.png", false),
    "GEV" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000bf86ec8b050b46a9a7ad5a532b90c6af", "0x94b8aae43a1ccc08aa64b7d1f29b4d920af4a0c9", "https://financialmodelingprep.com/image-stock/GEV.png", false),
    "GLW" to ReviewedRobinhoodCompanyLogo("0x0000000000000000000000000000000040b2153b3d3d4715b8d22a15ba1acff2", "0x7c04e6a3368f2a1de3874f0e80d2e0a1a9915da6", "https://financialmodelingprep.com/image-stock/GLW.png", false),
    "GLXY" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000001acf6eeea06d40c5b323c903f77bd6d1", "0x2d427692e928fa156ec22acfabafa0447c5805b7", "https://financialmodelingprep.com/image-stock/GLXY.png", false),
    "GME" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000c5ac9420091c4f9eb3ff1fdd1d2b60c6", "0x1b0e319c6a659f002271b69db8a7df2f911c153e", "https://financialmodelingprep.com/image-stock/GME.png", false),
    "GOOGL" to ReviewedRobinhoodCompanyLogo("0x0000000000000000000000000000000053b69e2076884cc9ae2ada9bc7095df3", "0x2e0847e8910a9732eb3fb1bb4b70a580adad4fe3", "https://financialmodelingprep.com/image-stock/GOOGL.png", false),
    "HII" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000f759d1fccdb8418a8970ee6932aa6584", "0xeb61c0ed490a367d4e3631ccf8a74b3bfc7e775d", "https://financialmodelingprep.com/image-stock/HII.png", false),
    "HIMS" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000e56a9632bdd64f7ea0745b48971ad047", "0xccee82fe024c36fa15e1005ede3e9e4787e23d09", "https://financialmodelingprep.com/image-stock/HIMS.png", true),
    "HPE" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000d2ef3f28627f47539db72dbe14c6f1f7", "0x59dd09d4900c2e4b5f75b7c0d4e6796fcc234cb1", "https://financialmodelingprep.com/image-stock/HPE.png", false),
    "HWM" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000e42a66686f784f69abb7759114f38f51", "0xaea445c5f3db1a462998ccc422a875a361ee5d99", "https://financialmodelingprep.com/image-stock/HWM.png", false),
    "IBM" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000c0d3fe37e35240d1a0f311a07e2b9fc4", "0x980dcf6766fa79f5cf0c4aadb3ab477ff15a9619", "https://financialmodelingprep.com/image-stock/IBM.png", true),
    "IBRX" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000ff5617943e99488d87281bae9b706d53", "0x7c148f74ac7445d1f28366b7fcdc6792a9fcd0cf", "https://financialmodelingprep.com/image-stock/IBRX.png", false),
    "INDA" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000f87aee91942940d0acf2e657187332af", "0xacef2e09adb47ad6abebad9ff06689e60615c2b6", "https://financialmodelingprep.com/image-stock/INDA.png", false),
    "INFQ" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000005d6501818f804e87ab5b352105bbad0a", "0xb853bc83a753342a4f8320ea680b4b1e84118d21", "https://financialmodelingprep.com/image-stock/INFQ.png", false),
    "INOD" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000c23820045b544bafbdc0dd622098fcc3", "0xf1953dab6fad537488d5a022361ffaa8b4c95ec6", "https://financialmodelingprep.com/image-stock/INOD.png", false),
    "INTC" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000002eb75a2c20d7423881b4f812c27d0abe", "0xc72b96e0e48ecd4dc75e1e45396e26300bc39681", "https://financialmodelingprep.com/image-stock/INTC.png", false),
    "INTU" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000482927a418d1476c8ee89e119bf61fc7", "0x56d23bee5f41a7120170b0c603dae30128e460e9", "https://financialmodelingprep.com/image-stock/INTU.png", false),
    "IONQ" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000b6f6e756b7ff46b88238c18d0bc07fd4", "0x558378e000d634a36593e338ebacdd6207640efe", "https://financialmodelingprep.com/image-stock/IONQ.png", false),
    "IREN" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000612c7fa7477f4f21b3a425f180cffd86", "0xf0ab0c93be6f41369d302e55db1a96b3c430212d", "https://financialmodelingprep.com/image-stock/IREN.png", true),
    "JBL" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000aad6874f8eba489d8a46fe1cbddc8db4", "0xeaf2512dfc1beac608f8794b3793cd4e02894aa6", "https://financialmodelingprep.com/image-stock/JBL.png", true),
    "JNJ" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000b1ab18e03806432eac8895cdd289a769", "0x03dfbbe0ac4e7bcdafd08ed41a400326b77d8c80", "https://financialmodelingprep.com/image-stock/JNJ.png", false),
    "JOBY" to ReviewedRobinhoodCompanyLogo("0x0000000000000000000000000000000092891cbd0b204f8a87d7878e0fbd60a8", "0xb334c5ce741b80b5b671f47f5c269cb193fe8e24", "https://financialmodelingprep.com/image-stock/JOBY.png", true),
    "KLAC" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000fb93cee635bd469e8dc9849f12f889aa", "0x96b933c74ecb4a0926b9210cef7b743ef46be2e9", "https://financialmodelingprep.com/image-stock/KLAC.png", false),
    "KSS" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000b3a0668c099e4767b0be3e33d2542cae", "0x12e3c047bf9aecaf9ddc98c05c31bfd1dd043993", "https://financialmodelingprep.com/image-stock/KSS.png", true),
    "KTOS" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000a8a9aa61c79e45b48d4ae5e9b6941ed1", "0x7fd06a4d81ccfa3f351394e144d5191874c31313", "https://financialmodelingprep.com/image-stock/KTOS.png", false),
    "LHX" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000441407e9a0ab483bb0d6191d23bcb654", "0x48d60243c66437c6ac3c2495be94747aed5dfe25", "https://financialmodelingprep.com/image-stock/LHX.png", false),
    "LITE" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000a5fc7b0af972454baf7c124f624ae97f", "0x8ef20885f94e3d9bc7eb3080279188bd5ed7c08c", "https://financialmodelingprep.com/image-stock/LITE.png", false),
    "LLY" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000ac7debdd1135468e9b6a35678f81bb28", "0x8005d266423c7ea827372c9c864491e5786600ea", "https://financialmodelingprep.com/image-stock/LLY.png", false),
    "LMT" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000005cca09f06be14aea89a8ea6265026644", "0x329fcaceb9ad6f9580dd5f643fed0646900d043c", "https://financialmodelingprep.com/image-stock/LMT.png", true),
    "LRCX" to ReviewedRobinhoodCompanyLogo("0x0000000000000000000000000000000065968801094d4f8794208f387f3fe9f9", "0x57b0030166db0c31690d1a5aa167e2e26e2c29a4", "https://financialmodelingprep.com/image-stock/LRCX.png", false),
    "LULU" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000005b0a57398f2f4322b011fb98da1f785f", "0x4e62068525ab11fe768e29dfd00ef909b9803016", "https://financialmodelingprep.com/image-stock/LULU.png", false),
    "LUNR" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000c8fa21fd16c744c9ac5c7f5a60ca433a", "0xa5d4968421ba94814be3b136b15cf422101ac1a3", "https://financialmodelingprep.com/image-stock/LUNR.png", false),
    "MDB" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000f92f60961bbe43028a23a3d52174b320", "0xddf2266b79abf0b48898959b0ed6e6adf512be74", "https://financialmodelingprep.com/image-stock/MDB.png", false),
    "META" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000343e7beca03644bcba2e50b8236784f5", "0xc0d6457c16cc70d6790dd43521c899c87ce02f35", "https://financialmodelingprep.com/image-stock/META.png", false),
    "MOD" to ReviewedRobinhoodCompanyLogo("0x0000000000000000000000000000000059499b681f6d4d558c653682dd74910e", "0xc6cbad1016b38b797610c25e1dc7d95988b1f362", "https://financialmodelingprep.com/image-stock/MOD.png", false),
    "MPWR" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000c5e6650eefa247d599fba9cf6dd5bdad", "0x52d50d0280ad1054b43f052bd70a49a212a1b128", "https://financialmodelingprep.com/image-stock/MPWR.png", false),
    "MRNA" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000645f1b5c9e1a4a0e8fa96d05e16df733", "0x43b07d15ce533bec5476d70c22a78a1b2b662155", "https://financialmodelingprep.com/image-stock/MRNA.png", false),
    "MRVL" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000aa33b104a54c4de08cc929fb8e8af349", "0x62fd0668e10d8b72339be2dcf7643001688ff13b", "https://financialmodelingprep.com/image-stock/MRVL.png", true),
    "MSFT" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000307bb0113ca54f93adf80f4ff2bf681a", "0xe93237c50d904957cf27e7b1133b510c669c2e74", "https://financialmodelingprep.com/image-stock/MSFT.png", false),
    "MSTR" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000c91ba6e57a1c493f99cae2174e43c86e", "0xec262a75e413fafd0df80480274532c79d42da09", "https://financialmodelingprep.com/image-stock/MSTR.png", false),
    "MTSI" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000000cd0e8a5e7c341e09f4532de2dc256b2", "0xc93f4d80e268ab922e871bd169156c3cc41894e6", "https://financialmodelingprep.com/image-stock/MTSI.png", false),
    "MU" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000007757415150a94b50a879cdc04dc90664", "0xff080c8ce2e5feadaca0da81314ae59d232d4afd", "https://financialmodelingprep.com/image-stock/MU.png", false),
    "MXL" to ReviewedRobinhoodCompanyLogo("0x0000000000000000000000000000000014f96c01ad254647b2617a5686d6053a", "0x48961813349333209994750ffa89b3c5c22ec969", "https://financialmodelingprep.com/image-stock/MXL.png", false),
    "NAVN" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000c1fbbd1f58eb47a1a1d16285e48e2f20", "0xf7181b63fdb858558a74ba96bc42732684cd7965", "https://financialmodelingprep.com/image-stock/NAVN.png", false),
    "NBIS" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000994b82ab24514d439fccc87156df35f9", "0x9d9c6684f596f66a64c030b93a886d51fd4d7931", "https://financialmodelingprep.com/image-stock/NBIS.png", false),
    "NET" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000c8325c5c9c7e4ca2a3d8344500c5c483", "0x116f00968269b7bfbad4109ce591d6e74c0601d4", "https://financialmodelingprep.com/image-stock/NET.png", false),
    "NFLX" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000500f14b2a92f44d6998e0e2b9cc9387e", "0xe0444ef8bf4ed74f74fd73686e2ddf4c1c5591e8", "https://financialmodelingprep.com/image-stock/NFLX.png", false),
    "NNE" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000002850ddf4a89a4195905c49a4ef7af8a5", "0xbef75684c43c4ea7bd18dd532a2244674ee8b926", "https://financialmodelingprep.com/image-stock/NNE.png", false),
    "NOW" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000008fcfbfc7a42c40d4aa44dc7dc943b078", "0x0c3260af4b8f13a69c4c2dfb84fd667890cdfa14", "https://financialmodelingprep.com/image-stock/NOW.png", false),
    "NU" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000002ea76ec420fa43ab81d6734184f7058a", "0x408c14038a04f7bd235329e26d2bf569ee20e250", "https://financialmodelingprep.com/image-stock/NU.png", false),
    "NVDA" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000915f477416294f5099a5e0e09f327ce5", "0xd0601ce157db5bdc3162bbac2a2c8af5320d9eec", "https://financialmodelingprep.com/image-stock/NVDA.png", false),
    "NVTS" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000b9e9686fc0904e87aef5134b823020e3", "0xbe6702d7b70315376dc48a3293f24f0982f86386", "https://financialmodelingprep.com/image-stock/NVTS.png", false),
    "OKLO" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000d9dd6bf798564cfd8d65f3f95fc915c3", "0x8b2f88497f15a18e9d4ffa1a8ffb8538399ae774", "https://financialmodelingprep.com/image-stock/OKLO.png", false),
    "ON" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000000467fac1d4da4c0e9ae874314fc8d784", "0xbbd09f72b025360fee5c928053dca6248d35be54", "https://financialmodelingprep.com/image-stock/ON.png", true),
    "ONTO" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000f1469aaabbf6434cb8820d1026a28460", "0x8ff63eaeee3fe54ba450c4f5538064ec5a893aef", "https://financialmodelingprep.com/image-stock/ONTO.png", false),
    "ORCL" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000be23b7c535e841a3b1bae97bc0166eae", "0xb0992820e760d836549ba69bc7598b4af75dee03", "https://financialmodelingprep.com/image-stock/ORCL.png", false),
    "OUST" to ReviewedRobinhoodCompanyLogo("0x0000000000000000000000000000000060d13e3566ea42a0a83a3224fd446109", "0x40e7a279850e443f582059ae5dc1c3b6563e6395", "https://financialmodelingprep.com/image-stock/OUST.png", false),
    "P" to ReviewedRobinhoodCompanyLogo("0x0000000000000000000000000000000002c4d1ce31ec4310b2c507c921a52b70", "0x1cdad396db64bda184d5182a97dd9b3c62100b7d", "https://financialmodelingprep.com/image-stock/P.png", false),
    "PANW" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000423f62d0b1e146a3b90e9b1ffcbf6e16", "0xb039597ed45cba7b6e2fb9e8be51802969cee5be", "https://financialmodelingprep.com/image-stock/PANW.png", false),
    "PATH" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000ba4c7482f4e048f9a8d4a19fa2d1227a", "0xfb2664f07b6aadd29ea7a59d8859b1aeb8645cda", "https://financialmodelingprep.com/image-stock/PATH.png", false),
    "PENG" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000c6257ac357d34120ba22c2589ba17cc9", "0x9b23573b156b52565012f5ce02cdf60afbaa70be", "https://financialmodelingprep.com/image-stock/PENG.png", false),
    "PFE" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000fb3ae5faa7f7465a95815518c4cd7a8b", "0x7066a64c24e4206cd62e83bf198c1e7eb361f51e", "https://financialmodelingprep.com/image-stock/PFE.png", false),
    "PL" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000b6231b1f45a647a1930f919f161df020", "0xaa4d64474c172010ab57719cb9951e6142a100d3", "https://financialmodelingprep.com/image-stock/PL.png", false),
    "PLTR" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000007454a90b4aab491389ce9fa3c485de42", "0x894e1ec2d74ffe5aef8dc8a9e84686accb964f2a", "https://financialmodelingprep.com/image-stock/PLTR.png", false),
    "POET" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000a20e50a9f81946d58dafdad20661ec10", "0xcf6b2d875361be807eafa57458c80f28521f9333", "https://financialmodelingprep.com/image-stock/POET.png", false),
    "POWL" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000794a29855a8f4a9998510dfa2604da94", "0x237c16d66590f67b886d978acd362eaead8b18c7", "https://financialmodelingprep.com/image-stock/POWL.png", false),
    "PR" to ReviewedRobinhoodCompanyLogo("0x0000000000000000000000000000000022d137a64ac743aa991898cc4c1d7af4", "0x4189f0c66ebbb0bfef1c31f763131361ef32f77c", "https://financialmodelingprep.com/image-stock/PR.png", false),
    "PWR" to ReviewedRobinhoodCompanyLogo("0x0000000000000000000000000000000094e84a8622774d5699842d9b0621b871", "0x9ab02ead789b6903c3c44d0ed32f9c707cdf12fd", "https://financialmodelingprep.com/image-stock/PWR.png", false),
    "QBTS" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000000a924e0d878747e586c22887bc2d82b1", "0xc583c60aef9dc401da72cec1b404743a93cea1cc", "https://financialmodelingprep.com/image-stock/QBTS.png", false),
    "QCOM" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000ad4edb65cfed4b93a3f768502f7ac2b2", "0x0f17206447090e464c277571124dd2688e48aea9", "https://financialmodelingprep.com/image-stock/QCOM.png", false),
    "QNT" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000f9809b86bf2c492dadb606c7871465a4", "0xb7edfe2f33c1ac06830a971dfb559bde8a2a3d76", "https://financialmodelingprep.com/image-stock/QNT.png", false),
    "QQQ" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000002470b933c52d47ccad017ed9ee80c9ed", "0xd5f3879160bc7c32ebb4dc785f8a4f505888de68", "https://financialmodelingprep.com/image-stock/QQQ.png", true),
    "QUBT" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000009448faa0b7c14ea798a7787a8cb9db5a", "0x59818904ab4ce163b3ce4ffb64f2d6ca02c434b4", "https://financialmodelingprep.com/image-stock/QUBT.png", false),
    "RBLX" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000eed533334fe84ce08253d5b1dcff7373", "0xf0c4bf4c582cb3836e98394b1d4e7b7281101be8", "https://financialmodelingprep.com/image-stock/RBLX.png", true),
    "RCAT" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000311078f293cf441789d7bc7eb9480228", "0xfde6b5d9bb419b10c23268c74e369abff39c0460", "https://financialmodelingprep.com/image-stock/RCAT.png", false),
    "RDDT" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000003bc66ed8f2314091a365604b4c01aef5", "0x05b37fb53a299a1b874a619e1c4c404d52c36f4c", "https://financialmodelingprep.com/image-stock/RDDT.png", false),
    "RDW" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000d6571fe1a63748a4b7b79b37612dc9b8", "0x92ef19e82bd8ff36661de838d5eae7e5cef0effe", "https://financialmodelingprep.com/image-stock/RDW.png", false),
    "RGTI" to ReviewedRobinhoodCompanyLogo("0x0000000000000000000000000000000031a6c09d095b4d49b4155de0040da68f", "0x284358abc07f9359f19f4b5b4ac91901be2597ba", "https://financialmodelingprep.com/image-stock/RGTI.png", true),
    "RIVN" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000c4aa88df91204d23a4ff43cd0768298d", "0xb1bf26c1d20ff267a4f93550d1e0d06ac40a114b", "https://financialmodelingprep.com/image-stock/RIVN.png", false),
    "RKLB" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000007cacd0cd4c0547d480e89459e648592b", "0x3b14c39e89d60d627b42a1a4ca45b5bb45fc12e2", "https://financialmodelingprep.com/image-stock/RKLB.png", false),
    "RUN" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000159fb9b112cb4ac8acec13e01d48e763", "0x756bc80af765c82da966a788858d65adf14f3793", "https://financialmodelingprep.com/image-stock/RUN.png", true),
    "SCHD" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000c89bb960aac6406fb95b34dc136a6016", "0xd63abb2c13d7a8421a8017a712802053568e3c1d", "https://financialmodelingprep.com/image-stock/SCHD.png", false),
    "SHOP" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000b82496d605ca4b019c9200daa049f52f", "0xf53f66751b1eff985311b693531e3290f600c410", "https://financialmodelingprep.com/image-stock/SHOP.png", false),
    "SIMO" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000006f1951b0f7c348a480d9c135679778f7", "0x77e655e37f4d913fb9540e0d541d824171a60e81", "https://financialmodelingprep.com/image-stock/SIMO.png", false),
    "SKHY" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000002b98fc3881db4479b3827d5ca058d31a", "0x84cab63bc87912e71ad199ff14a0ba45de68fef8", "https://financialmodelingprep.com/image-stock/SKHY.png", false),
    "SLS" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000008a8af3575ac442b8ab46c2d966b2107d", "0x285b231728c7e4333799183df1094d775246a535", "https://financialmodelingprep.com/image-stock/SLS.png", true),
    "SMCI" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000000cfe41021541408ab92f19e6af2fa729", "0xc01aa1fecec0605b13bc84874ff7256c0f5f562a", "https://financialmodelingprep.com/image-stock/SMCI.png", false),
    "SMH" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000008f38b46a1c554840a92533677cce89ad", "0x072f979c2cac8e1391b0162a87fee094bf8744a0", "https://financialmodelingprep.com/image-stock/SMH.png", true),
    "SMR" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000a12860406ce84eb098e3861878aaf584", "0x1eebee7f74517e0279dfb09d25b0407beec3fdd6", "https://financialmodelingprep.com/image-stock/SMR.png", false),
    "SNAP" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000002993bb34578a4b92b8addda0fc4d697b", "0xf6589f11bc40b669e584073f428b05562f568733", "https://financialmodelingprep.com/image-stock/SNAP.png", true),
    "SNDK" to ReviewedRobinhoodCompanyLogo("0x0000000000000000000000000000000046e46cc63fe842ebbdfe6187bda403d6", "0xb90a19ff0af67f7779aff50a882a9cff42446400", "https://financialmodelingprep.com/image-stock/SNDK.png", false),
    "SNOW" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000002087239447ce4fcb8c6194c8941d287c", "0xba0cab75495255d0cb58e22b648bfed4ecd1f47e", "https://financialmodelingprep.com/image-stock/SNOW.png", false),
    "SOFI" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000df2cb1370b1b41a8b896a706fefae931", "0x98e75885157c80992a8d41b696d8c9c6fb30a926", "https://financialmodelingprep.com/image-stock/SOFI.png", false),
    "SOUN" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000a153b6084a5743dfa4e4264b02cc0737", "0x6e3dfd9f7e1649baa14d25cac18c94d62db10a54", "https://financialmodelingprep.com/image-stock/SOUN.png", false),
    "SOXX" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000f379ff90efb54b4cb6280fc923e38926", "0x75742c18bc1f1c5c5f448f4c9d9c6f66dafaaa38", "https://financialmodelingprep.com/image-stock/SOXX.png", false),
    "SPCX" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000001aa9c9cc0bf34c5e95cfe7168463d310", "0x4a0e65a3eccec6dbe60ae065f2e7bb85fae35eea", "https://financialmodelingprep.com/image-stock/SPCX.png", false),
    "SPMO" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000eefd305f8fd04bdb882b158b0b30d776", "0xad622320e520de39e72d41ef07438c3fd3354875", "https://financialmodelingprep.com/image-stock/SPMO.png", false),
    "SPY" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000001c6f27a62789417d8ed359ed3c2d3da1", "0x117cc2133c37b721f49de2a7a74833232b3b4c0c", "https://financialmodelingprep.com/image-stock/SPY.png", false),
    "TE" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000b7d8350ca5a94c8f999bcee3b17c079d", "0xb1969f6604ca1ae7a2cd3f1827876e914594ca2d", "https://financialmodelingprep.com/image-stock/TE.png", false),
    "TEAM" to ReviewedRobinhoodCompanyLogo("0x0000000000000000000000000000000007a456595d454eafba36fa1fb508973e", "0x5b97476b922f3305131b8f0b9d333172e87f4aae", "https://financialmodelingprep.com/image-stock/TEAM.png", false),
    "TEM" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000006ae9a2c6d30a4d379e93169d2441876b", "0xb1cc0ec7db69cf43539119814df40071b9d61793", "https://financialmodelingprep.com/image-stock/TEM.png", false),
    "TER" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000007dadfeb7f65f49fb9fb1bc94bbbf2d1e", "0x2778c5024d5ca2cdb0f8ead671ffc69963adcd9c", "https://financialmodelingprep.com/image-stock/TER.png", false),
    "TSEM" to ReviewedRobinhoodCompanyLogo("0x0000000000000000000000000000000036e64f28008640f9ab10ed949faf23b2", "0x89776d4cd68193597a2fc132cfac1fde36ccea8a", "https://towersemi.com/wp-content/uploads/2020/02/cropped-Group-221-1-192x192.png", false),
    "TSLA" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000cfece3244ea34bb29414dd9488b32d9f", "0x322f0929c4625ed5bad873c95208d54e1c003b2d", "https://financialmodelingprep.com/image-stock/TSLA.png", false),
    "TSM" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000002e890a0884474abd86ba66b19722e827", "0x58ffe4a942d3885baa22d7520691f611ef09e7aa", "https://financialmodelingprep.com/image-stock/TSM.png", false),
    "TTD" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000e2f7326613594997b83c3fa7c2e63d70", "0x0b5fb4031cae9163db10b169ee72685f0edc8545", "https://financialmodelingprep.com/image-stock/TTD.png", false),
    "TTWO" to ReviewedRobinhoodCompanyLogo("0x0000000000000000000000000000000032d0504fcc1a48ff8ac9b29185578559", "0x5e81213613b6b86eab4c6c50d718d34359459786", "https://financialmodelingprep.com/image-stock/TTWO.png", false),
    "UMC" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000bb970311792440cebde7cef41f80d446", "0x0e6e67ba88e7b5d9b67636a215c76779b948de79", "https://financialmodelingprep.com/image-stock/UMC.png", false),
    "UNH" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000006d5054df7b5d4f8f8a11cc01084242e7", "0xcf364ea52787e289de6f32077834056e3e70d6a8", "https://financialmodelingprep.com/image-stock/UNH.png", true),
    "UPS" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000413cbb2a5e924576a297ccb67c272298", "0xf23250dac154d05bb671cb0d0ebef3c635c79ce2", "https://financialmodelingprep.com/image-stock/UPS.png", false),
    "USAR" to ReviewedRobinhoodCompanyLogo("0x0000000000000000000000000000000051d8408eb0484cb6bd003337551fddd5", "0xd917b029c761d264c6a312bbbcda868658ef86a6", "https://financialmodelingprep.com/image-stock/USAR.png", false),
    "VICR" to ReviewedRobinhoodCompanyLogo("0x0000000000000000000000000000000034a1e548dfdc4b7cbf162648f20ccffc", "0x6006ed4b2f94110851ff7509d97d034f0eed9226", "https://financialmodelingprep.com/image-stock/VICR.png", false),
    "VRT" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000008f9ceee3a7954365bdd32ff0094d9b0f", "0xfa78c12e6488814a0262e4e802749a4a737d5fb7", "https://financialmodelingprep.com/image-stock/VRT.png", false),
    "VSAT" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000d3de17a58c1a4b58bd07bef4b9123e7f", "0x26dcbfb34fc83cabd6990f449674efdc6097ff85", "https://financialmodelingprep.com/image-stock/VSAT.png", false),
    "VST" to ReviewedRobinhoodCompanyLogo("0x0000000000000000000000000000000051fd963e99794a83a5e429d05ddc0347", "0x561e2a49212b7ccf47f2744ccb83e200722fadbc", "https://financialmodelingprep.com/image-stock/VST.png", false),
    "VTI" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000007bf2fcc61eea41048648bcfbe4066b63", "0x0594134df3f171a354d9c85ebd65b7a6148f6d09", "https://financialmodelingprep.com/image-stock/VTI.png", false),
    "WDAY" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000001805c8a4eb1a4b3fa49e2698c0da6baa", "0x82da4646242e1d962e96e932269dc644c94a9caa", "https://financialmodelingprep.com/image-stock/WDAY.png", false),
    "WDC" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000007001c5951f374630b5f3f52fd1ff2022", "0xf52597345a8edf418bc4071b4a35112472277d3e", "https://financialmodelingprep.com/image-stock/WDC.png", false),
    "WULF" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000e0c9d26f234a467fa738e2642dd815ca", "0x348be1a8663f15edde5cdf8a96bb69078f7ab6fd", "https://financialmodelingprep.com/image-stock/WULF.png", false),
    "WYFI" to ReviewedRobinhoodCompanyLogo("0x0000000000000000000000000000000025191a136aab4e5fa41b67ec3218a093", "0x9e7abd3c9139d14e4c86dce0e455aab7a0c2fb3e", "https://financialmodelingprep.com/image-stock/WYFI.png", false),
    "XLK" to ReviewedRobinhoodCompanyLogo("0x000000000000000000000000000000008ffcea951a5b43138e764a75e22284f9", "0x15cd20759ce7f3285c29a319de2d1a2e098c6f43", "https://financialmodelingprep.com/image-stock/XLK.png", false),
    "XNDU" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000d491ee29c5564368830ce787289dcae8", "0xa8eb3bccbf2017ee7cbfb652eb51cf2e1b153289", "https://financialmodelingprep.com/image-stock/XNDU.png", false),
    "XOM" to ReviewedRobinhoodCompanyLogo("0x0000000000000000000000000000000098d983331a5245e98847e635b93eb920", "0xf9b46d3d1b22199d4d1025a9cedb540a33f1a2d5", "https://financialmodelingprep.com/image-stock/XOM.png", false),
    "ZM" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000da64fede272447a3b772423f0962a984", "0x44c4f142009036cf477ed2d09932051843137cf1", "https://financialmodelingprep.com/image-stock/ZM.png", true),
    "ZS" to ReviewedRobinhoodCompanyLogo("0x00000000000000000000000000000000968cee5f446f422d876c7661ff20b373", "0x7dc013eb55e436f30d7ed1afe4e36d6e45e3c3f7", "https://financialmodelingprep.com/image-stock/ZS.png", false),
)

// A reviewed logo applies only when the stock's id, its single deployment's chain and its contract all match the entry.
private fun reviewedRobinhoodCompanyLogo(stock: Stock): ReviewedRobinhoodCompanyLogo? {
    // First gate, and the cheapest. Map.get on the raw symbol returns null for any symbol without
    // a row, and the elvis return then ends the lookup at once. For example, "AAPL" finds its row,
    // but "aapl" or "AAPL " does not, because this lookup neither changes case nor trims spaces.
    // Because of this early return, the id, deployment and address checks below only run for
    // symbols that are listed. An unknown stock costs one hash lookup and nothing more.
    val reviewed = robinhoodCompanyLogos[stock.symbol] ?: return null
    // Builds the expected id from the fixed prefix in the template plus the entry's assetId, then
    // requires an exact, case-sensitive string match with stock.id.value. A different stock that
    // happens to share the ticker symbol has a different id, so it stops here and gets null rather
    // than a logo meant for another asset. Changing an assetId in the map, or the id format on the
    // Stock side, makes every affected symbol silently fall back to null.
    if (stock.id.value != "robinhood:${reviewed.assetId}") return null
    // singleOrNull returns null both when deployments is empty and when it has two or more items,
    // so only a stock with exactly one deployment goes on. A stock listed on several chains
    // therefore never gets a reviewed logo, even if one of its deployments would match. This
    // avoids having to pick among deployments. If multi-deployment stocks should match, this line
    // has to change to a search over the list, and the check below has to change with it.
    val deployment = stock.deployments.singleOrNull() ?: return null
    // takeIf returns the same map entry when its predicate holds and null otherwise, so the caller
    // gets either the full reviewed row or nothing, never a partial result. The predicate receives
    // the entry as it, which is why the contract is read as it.contract here while the id check
    // above uses the local name reviewed. Both names refer to the same object.
    return reviewed.takeIf {
        // Both conditions must hold, and && skips the address compare when the chain differs. The
        // chain id is compared as a string literal, so a value with spaces, leading zeros or
        // another format fails even if it means the same number. The address compare ignores case,
        // so the same hex address matches whether its letters are upper, lower or mixed case. Any
        // other difference in the address, such as a missing prefix, fails.
        deployment.chainId == "4663" && deployment.address.equals(it.contract, ignoreCase = true)
    }
}

/**
 * Returns the url of the matched entry, or null when any check in the lookup fails. No image is
 * fetched or validated here, so a matched row whose URL is broken still returns that string. Each
 * call repeats the full lookup; nothing is cached, and the cost is one map read plus a few string
 * compares. For the same stock state, this result and the dark-background flag below always come
 * from the same row.
 */
fun robinhoodCompanyLogoFallback(stock: Stock): String? = reviewedRobinhoodCompanyLogo(stock)?.url

/**
 * Compares the nullable flag with true, which turns a failed lookup (null) into false, so callers
 * always get a plain Boolean. Only a matched row whose flag is true gives true. For example,
 * AMZN's row has true and AAPL's has false, but a stock named AMZN with a wrong id or two
 * deployments still gives false. The lookup runs again here rather than reusing the URL call.
 */
fun robinhoodCompanyLogoNeedsDarkBackground(stock: Stock): Boolean =
    reviewedRobinhoodCompanyLogo(stock)?.darkBackground == true
