#!/usr/bin/env python3
"""Stand-in for the marketing API of Api.java, whose server can't be had here.

It serves the twelve paths of Api.java under /api/v1/ on 127.0.0.1 and does their work on the
state it loads at start from a JSON data file (stubs/data.json: the level table, and marketers
with their referrals and sales as the customer side would record them). State lives in memory.
The SMS gateway's stand-in: request_otp prints the code here on the console.

    python3 stubs/backend.py [port] [data file]      (port 8080, stubs/data.json by default)
"""
import json
import os
import secrets
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from threading import Lock
from urllib.parse import parse_qs

PREFIX = '/api/v1/'
SHARE = 'https://backend.example/r/'
state = {'levels': [], 'marketers': []}
otps = {}           # (mobile, purpose) -> code
verified = {}       # verification token -> mobile
sessions = {}       # session token -> marketer
lock = Lock()


def now():
    return time.strftime('%Y-%m-%d %H:%M:%S')


def fail(message, **extra):
    return dict(status=0, message=message, **extra)


def marketer_by(key, value):
    return next((m for m in state['marketers'] if m.get(key) == value), None)


def team_lead_for(me, code):
    """The marketer whose referral code is code, of me's province and not me; else None."""
    lead = marketer_by('referral_code', code) if code else None
    if lead is None or lead is me or lead.get('province') != me.get('province'):
        return None
    return lead


def levels():
    return sorted(state['levels'], key=lambda l: l['min_paid_customers'])


def paid_customers(m):
    return sum(1 for r in m.get('referrals', []) if r.get('first_paid_at'))


def level_of(m):
    reached = [l for l in levels() if l['min_paid_customers'] <= paid_customers(m)]
    return reached[-1] if reached else None


def sale_items(m):
    percent = (level_of(m) or {}).get('percent', 0)
    return [dict(gross_amount=s['gross_amount'], commission_amount=round(s['gross_amount'] * percent / 100),
                 commission_percent=percent, available_at=s.get('available_at', '')) for s in m.get('sales', [])]


def wallet(m):
    sales = sale_items(m)
    earned = sum(s['commission_amount'] for s in sales)
    waiting = sum(s['commission_amount'] for s in sales if s['available_at'] > now())
    paid_out = sum(p['amount'] for p in m.get('payouts', []) if p['status'] != 'rejected')
    return dict(total_earned=earned, waiting=waiting, available=earned - waiting - paid_out)


def open_session(m):
    token = secrets.token_hex(16)
    sessions[token] = m
    return token


def request_otp(f):
    mobile, purpose = f.get('mobile', ''), f.get('purpose', '')
    if not mobile:
        return fail('شماره موبایل لازم است')
    if purpose == 'marketer_register' and marketer_by('mobile', mobile):
        return fail('این شماره قبلاً ثبت شده است')
    otps[(mobile, purpose)] = code = '%06d' % secrets.randbelow(1000000)
    print('OTP for %s (%s): %s' % (mobile, purpose, code), flush=True)
    return dict(status=1, message='کد ارسال شد')


def verify_otp(f):
    key = (f.get('mobile', ''), f.get('purpose', ''))
    if not f.get('code') or otps.get(key) != f.get('code'):
        return fail('کد تأیید اشتباه است')
    del otps[key]
    token = secrets.token_hex(16)
    verified[token] = key[0]
    return dict(status=1, verification_token=token)


def register(f):
    mobile = f.get('mobile', '')
    if not mobile or verified.get(f.get('verification_token')) != mobile:
        return fail('ابتدا موبایل را تأیید کنید')
    if marketer_by('mobile', mobile):
        return fail('این شماره قبلاً ثبت شده است')
    if not all(f.get(k) for k in ('password', 'first_name', 'last_name', 'province')):
        return fail('همه اطلاعات را وارد کنید')
    m = dict(mobile=mobile, password=f['password'], first_name=f['first_name'], last_name=f['last_name'],
             province=f['province'], status='active', referrals=[], sales=[], payouts=[])
    if f.get('team_lead_code'):
        lead = team_lead_for(m, f['team_lead_code'])
        if lead is None:
            return fail('کد سر‌تیم معتبر نیست')
        m['team_lead_code'] = lead['referral_code']
    code = 'PZ' + secrets.token_hex(3).upper()
    while marketer_by('referral_code', code):
        code = 'PZ' + secrets.token_hex(3).upper()
    m['referral_code'] = code
    state['marketers'].append(m)
    del verified[f['verification_token']]
    return dict(status=1, token=open_session(m), message='حساب بازاریاب ساخته شد')


def login(f):
    m = marketer_by('mobile', f.get('mobile', ''))
    if m is None or m.get('password') != f.get('password'):
        return fail('موبایل یا رمز عبور اشتباه است')
    answer = dict(status=1)
    code = f.get('team_lead_code')
    if code and m.get('team_lead_code'):
        answer['team_lead_assignment'] = dict(already_assigned=1)
    elif code:
        lead = team_lead_for(m, code)
        if lead is None:
            return fail('کد سر‌تیم معتبر نیست')
        m['team_lead_code'] = lead['referral_code']
        answer['team_lead_assignment'] = dict(already_assigned=0)
    answer['token'] = open_session(m)
    return answer


def dashboard(f, m):
    fields = ('province', 'referral_code', 'status', 'bank_name', 'account_number', 'card_number', 'iban',
              'account_owner')
    answer = dict(status=1, marketer=dict({k: m.get(k, '') for k in fields}, name=m['first_name'] + ' ' + m['last_name']),
                  stats=dict(introduced=len(m.get('referrals', [])), paid_customers=paid_customers(m),
                             sales_amount=sum(s['gross_amount'] for s in m.get('sales', []))),
                  levels=levels(), wallet=wallet(m), share_url=SHARE + m['referral_code'])
    level = level_of(m)
    above = [l for l in levels() if level is None or l['min_paid_customers'] > level['min_paid_customers']]
    if level:
        answer['level'] = level
    if above:
        answer['next_level'] = above[0]
    lead = marketer_by('referral_code', m.get('team_lead_code'))
    if lead:
        answer['team_lead'] = dict(name=lead['first_name'] + ' ' + lead['last_name'], province=lead['province'],
                                   code=lead['referral_code'])
    return answer


def referrals(f, m):
    return dict(status=1, items=[dict(mobile=r['mobile'], referred_at=r.get('referred_at', ''),
                                      first_paid_at=r.get('first_paid_at')) for r in m.get('referrals', [])])


def sales(f, m):
    return dict(status=1, items=sale_items(m))


def payouts(f, m):
    return dict(status=1, items=m.get('payouts', []))


def bank_save(f, m):
    for k in ('bank_name', 'account_number', 'card_number', 'iban', 'account_owner'):
        m[k] = f.get(k, '')
    return dict(status=1, message='اطلاعات حساب ذخیره شد')


def payout_request(f, m):
    amount = f.get('amount', '')
    if not amount.isdigit() or int(amount) <= 0:
        return fail('مبلغ معتبر وارد کنید')
    if int(amount) > wallet(m)['available']:
        return fail('مبلغ بیشتر از موجودی قابل برداشت است')
    m.setdefault('payouts', []).append(dict(amount=int(amount), status='pending', requested_at=now(), tracking_code=''))
    return dict(status=1, message='درخواست برداشت ثبت شد')


def claim_team_lead(f, m):
    if m.get('team_lead_code'):
        return fail('سر‌تیم شما قبلاً ثبت شده است')
    lead = team_lead_for(m, f.get('team_lead_code'))
    if lead is None:
        return fail('کد سر‌تیم معتبر نیست')
    m['team_lead_code'] = lead['referral_code']
    return dict(status=1, message='سر‌تیم شما ثبت شد')


def logout(f, m):
    sessions.pop(f['token'], None)
    return dict(status=1)


OPEN = {'auth/request_otp.php': request_otp, 'auth/verify_otp.php': verify_otp,
        'marketing/register.php': register, 'marketing/login.php': login}
SIGNED_IN = {'marketing/dashboard.php': dashboard, 'marketing/referrals.php': referrals,
             'marketing/sales.php': sales, 'marketing/payouts.php': payouts, 'marketing/bank_save.php': bank_save,
             'marketing/payout_request.php': payout_request, 'marketing/claim_team_lead.php': claim_team_lead,
             'marketing/logout.php': logout}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        path = self.path.split('?')[0]
        path = path[len(PREFIX):] if path.startswith(PREFIX) else ''
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0)).decode('utf-8')
        form = {k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()}
        with lock:
            if path in OPEN:
                answer = OPEN[path](form)
            elif path in SIGNED_IN:
                m = sessions.get(form.get('token'))
                answer = SIGNED_IN[path](form, m) if m else fail('نشست شما معتبر نیست؛ دوباره وارد شوید',
                                                                  error_code='session_invalid')
            else:
                return self.send_error(404)
        data = json.dumps(answer, ensure_ascii=False).encode('utf-8')
        self.send_response(200)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    data = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data.json')
    with open(data, encoding='utf-8') as file:
        state.update(json.load(file))
    for m in state['marketers']:
        m.setdefault('status', 'active')
    print('API stand-in on http://127.0.0.1:%d%s' % (port, PREFIX), flush=True)
    ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
